/*
 * Unchecked exception with no fields or message, meaningful only through its type.
 */
package com.ralvevo.naroureader;

public class IgnoreException extends RuntimeException {
}

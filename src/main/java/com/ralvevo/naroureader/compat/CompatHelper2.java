/*
 * Abstract class with no members, so it holds no state or behavior.
 */
package com.ralvevo.naroureader.compat;

public abstract class CompatHelper2 {
}

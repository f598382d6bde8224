/*
 * Plain enumeration of service outcomes with no data or behavior.
 */
package com.ralvevo.naroureader.enums;

public enum ServiceResult {
    Success, Failed, Interrupted, Cancelled;
}

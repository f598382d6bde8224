/*
 * Plain enumeration of progress display states with no data or behavior.
 */
package com.ralvevo.naroureader.enums;

public enum ProgressState {
    Main,
    Progress,
    Empty
}

/*
 * Plain enumeration of import modes that carries no data or behavior.
 */
package com.ralvevo.naroureader.enums;

public enum ImportMode {
    Suggest, Share, WatchList
}

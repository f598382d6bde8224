/*
 * Plain enumeration of preset filters that carries no data or behavior.
 */
package com.ralvevo.naroureader.enums;

public enum PresetFilter {
    All, History, NotReadingAllYet, Trial, Excluded
}

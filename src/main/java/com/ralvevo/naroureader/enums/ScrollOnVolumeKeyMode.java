/*
 * Volume-key scroll modes, parsed by exact constant name; an unknown or null name yields Disabled.
 */
package com.ralvevo.naroureader.enums;

public enum ScrollOnVolumeKeyMode {
    Disabled, Enabled, EnabledInverse;

    public static ScrollOnVolumeKeyMode fromString(String name) {
        for (ScrollOnVolumeKeyMode e : values()) {
            if (e.name().equals(name)) return e;
        }
        return Disabled;
    }
}

/*
 * Three action-button modes, parsed back from their exact constant names, with Fixed as the
 * fallback.
 */
package com.ralvevo.naroureader.enums;

public enum ActionButtonType {
    Disabled, Fixed, Customized;

    public static ActionButtonType fromString(String name) {
        for (ActionButtonType e : values()) {
            if (e.name().equals(name)) return e;
        }
        return Fixed;
    }
}

package com.ralvevo.naroureader.utils.color;

import android.graphics.Color;

import java.util.Objects;

/**
 * One entry of a color list: a label, the color string that is stored and its parsed color.
 */
public class ColorSelectorItem {
    public final String name;
    public String value;
    public int color;

    public ColorSelectorItem(String name, String value, int color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
     */
    public void setValue(String value) {
        this.color = Color.parseColor(value);
        this.value = value;
    }

    /**
     * Items are equal when they store the same color string.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ColorSelectorItem && Objects.equals(value, ((ColorSelectorItem) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}

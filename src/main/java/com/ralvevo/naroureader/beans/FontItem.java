/*
 * Describes one font by display name and file path, and marks whether it is a user font. Sorting
 * uses the name, while equals and hashCode use only the path. Two fonts with the same name but
 * different paths therefore compare as 0 yet are not equal.
 */
package com.ralvevo.naroureader.beans;

import java.io.Serializable;

public class FontItem implements Comparable<FontItem>, Serializable {

    public String name;
    public String path;
    public boolean isUserFont;

    public FontItem(String name, String path, boolean isUserFont) {
        this.name = name;
        this.path = path;
        this.isUserFont = isUserFont;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(FontItem another) {
        return name.compareTo(another.name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FontItem fontItem = (FontItem) o;

        return path.equals(fontItem.path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}

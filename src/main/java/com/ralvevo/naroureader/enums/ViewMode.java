/*
 * Eight reading layouts whose string form is their numeric id, so the stored strings "0" to "7"
 * parse back through fromString.
 */
package com.ralvevo.naroureader.enums;

public enum ViewMode {
    HorizontalScroll(0), VerticalScroll(1), VerticalPaging(2), HorizontalPaging(3),
    HorizontalSpread(4), VerticalSpread(5), HorizontalSpreadV(6), VerticalSpreadH(7);

    private final int id;

    ViewMode(int id) {
        this.id = id;
    }

    public static ViewMode fromString(String type) {
        for (ViewMode e : values()) {
            if (e.toString().equals(type)) return e;
        }
        // An unmatched string, null included, falls back to HorizontalScroll.
        return HorizontalScroll;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }

    public boolean isHorizontal() {
        switch (this) {
            case VerticalScroll:
            case VerticalPaging:
            case VerticalSpread:
            case VerticalSpreadH:
                return false;
            // Every constant not listed above, such as HorizontalSpreadV, counts as horizontal.
            default:
                return true;
        }
    }
}

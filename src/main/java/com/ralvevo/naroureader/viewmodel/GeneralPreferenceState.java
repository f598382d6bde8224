/*
 * Saved-state snapshot for the preference screens: the category shown, whether only one category
 * is shown, and the theme, layout and age settings read from GS when the screen opens, so later
 * changes can be compared against them.
 */
package com.ralvevo.naroureader.viewmodel;

import com.ralvevo.naroureader.settings.Colors;
import com.ralvevo.naroureader.settings.GS;

public class GeneralPreferenceState implements VMState {
    /**
     * isInvalid is true only through the no-argument constructor.
     */
    final boolean isInvalid, isSingleCategory;

    public int category;

    // set by gs
    int theme;
    Colors.Theme primaryColor;
    Colors.Theme accentColor;
    boolean useColoredNavigationBar;
    boolean useTabletLayout;
    boolean isOver18, showNocturne, showMoonlight, showMidnight;
    // end set by gs

    GeneralPreferenceState() {
        this.isInvalid = true;
        this.isSingleCategory = false;
    }

    public GeneralPreferenceState(int category) {
        this.isInvalid = false;
        this.category = category;
        // Example: category 0 shows all categories; category 3 shows only that one.
        this.isSingleCategory = 0 != category;
    }

    public GeneralPreferenceState(int category, GS gs) {
        this(category);
        // The theme is read first, because both colors are looked up per theme.
        theme = gs.getTheme();
        primaryColor = gs.getThemeColorPrimary(theme);
        accentColor = gs.getThemeColorAccent(theme);
        useColoredNavigationBar = gs.isUseColoredNavigationBar();
        useTabletLayout = gs.isUseTabletLayout();
        isOver18 = gs.isAgeVerificationOver18();
        showNocturne = gs.isAgeVerificationShowNocturne();
        showMoonlight = gs.isAgeVerificationShowMoonlight();
        showMidnight = gs.isAgeVerificationShowMidnight();
    }
}

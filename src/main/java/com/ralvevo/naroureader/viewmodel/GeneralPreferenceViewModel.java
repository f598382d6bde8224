/*
 * Backs the preference screens: it keeps the current category in the saved GeneralPreferenceState,
 * asks the view to move to a category through a one-shot event, and passes setting changes and web
 * view cache clears through to GS. FACTORY builds it from the saved state and the app's GS.
 * needRestartApp compares the values captured in the state with GS's current ones.
 */
package com.ralvevo.naroureader.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.Event;

import java.io.File;

public class GeneralPreferenceViewModel extends BaseViewModel {
    public static Factory<GeneralPreferenceViewModel> FACTORY = Factory.newInstance(GeneralPreferenceViewModel.class, (app, states) -> {
        // When the saved state handle supplies the no-argument state, the new view model reports
        // isInvalid as true.
        return new GeneralPreferenceViewModel(states, (GeneralPreferenceState) ensureStates(states, GeneralPreferenceState::new), GS.gs(app));
    });

    private final GeneralPreferenceState state;
    private final GS gs;

    public final boolean isInvalid;

    public GeneralPreferenceViewModel(SavedStateHandle states, GeneralPreferenceState state, GS gs) {
        super(states);
        this.state = state;
        this.gs = gs;
        this.isInvalid = state.isInvalid;
    }

    public GeneralPreferenceState state() {
        return state;
    }

    public boolean isSingleCategory() {
        return state.isSingleCategory;
    }

    public int category() {
        return state.category;
    }

    public void category(int category) {
        state.category = category;
        // The event fires on every call, even when the category is unchanged.
        Event.set(_requestMoveCategoryEvent, category);
    }

    public void requestInitCategory() {
        final var category = state.category;
        // Category 0 means all categories, so there is nothing to move to.
        if (0 == category) return;

        this.category(category);
    }

    public void onCategoryClick(int category) {
        this.category(category);
    }

    private final MutableLiveData<Event<Integer>> _requestMoveCategoryEvent = new MutableLiveData<>();
    /**
     * The view observes only this read-only view of the private event.
     */
    public final LiveData<Event<Integer>> requestMoveCategoryEvent = _requestMoveCategoryEvent;

    // general
    public boolean isShowPreferenceByCategory() {
        // In single-category mode the by-category layout is never used.
        return gs.isShowPreferenceByCategory() && !state.isSingleCategory;
    }

    public void showPreferenceByCategory(boolean value) {
        gs.setShowPreferenceByCategory(value);
    }

    // view
    public void resetViewerControlPadPosition() {
        gs.resetViewerControlPadPosition();
    }

    public void viewerCustomBrightness(int brightness) {
        gs.setViewerCustomBrightness(brightness);
    }

    // data
    public File databaseBackupFile() {
        // The database backup is reader.bak in GS's root directory.
        return new File(gs.getRootDir(), "reader.bak");
    }

    public void clearWebViewCache() {
        gs.clearWebViewCache();
    }

    public void clearWebViewFormData() {
        gs.clearWebViewFormData();
    }

    public void clearWebViewCookie() {
        gs.clearWebViewCookie();
    }

    // etc
    public File[] availableDirs() {
        return gs.getAvailableDirs();
    }

    /**
     * Returns true on the first setting that differs from its captured value; colors are read for
     * the captured theme, so a theme switch alone is caught by the first check.
     */
    public boolean needRestartApp() {
        // theme
        if (state.theme != gs.getTheme()) return true;
        // custom theme color
        if (state.primaryColor != gs.getThemeColorPrimary(state.theme)) return true;
        if (state.accentColor != gs.getThemeColorAccent(state.theme)) return true;
        // colored navigation bar
        if (state.useColoredNavigationBar != gs.isUseColoredNavigationBar()) return true;
        // tablet layout
        if (state.useTabletLayout != gs.isUseTabletLayout()) return true;
        // age verification
        if (state.isOver18 != gs.isAgeVerificationOver18()) return true;
        if (state.showNocturne != gs.isAgeVerificationShowNocturne()) return true;
        if (state.showMoonlight != gs.isAgeVerificationShowMoonlight()) return true;
        if (state.showMidnight != gs.isAgeVerificationShowMidnight()) return true;
        return false;
    }
}

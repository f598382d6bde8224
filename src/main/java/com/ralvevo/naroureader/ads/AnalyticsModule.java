/*
 * Writes analytics user properties that describe the app's state: saved novel count, theme, ad
 * type and viewer mode, each under a property name taken from string resources. The static
 * analytics instance must be set by initialize before any setter runs. getInstance returns a fresh
 * wrapper each time, and all wrappers share that instance.
 */
package com.ralvevo.naroureader.ads;

import android.content.Context;

import androidx.annotation.StringRes;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.settings.GS;

public class AnalyticsModule {

    /**
     * Shared by every instance; it stays null until initialize is called, and later calls keep the
     * first instance.
     */
    private static FirebaseAnalytics mAnalytics;

    public static void initialize(Context context) {
        if (mAnalytics == null) {
            mAnalytics = FirebaseAnalytics.getInstance(context);
        }
    }

    public static AnalyticsModule getInstance() {
        return new AnalyticsModule();
    }

    private FirebaseAnalytics getFirebase() {
        return mAnalytics;
    }

    /**
     * Resolves the text through the app-wide context from RootModule, so setters need no Context
     * parameter.
     */
    private String getString(@StringRes int id, Object... args) {
        Context context = RootModule.getContext();
        return context.getString(id, args);
    }

    void setItemCount() {
        int count = RepositoryModule.provideNovel().getCount();
        // A count of zero or less leaves the property unchanged instead of reporting 0.
        if (count > 0)
            getFirebase().setUserProperty(
                    getString(R.string.firebase_user_properties_item_count),
                    String.valueOf(count));
    }

    void setTheme() {
        String theme = GS.gs().getThemeRaw();
        // A null raw theme leaves the theme property unchanged.
        if (theme == null) return;
        getFirebase().setUserProperty(
                getString(R.string.firebase_user_properties_theme),
                theme);
    }

    void setAdType() {
        int type = GS.gs().getAdType();
        getFirebase().setUserProperty(
                getString(R.string.firebase_user_properties_ad_type),
                String.valueOf(type));
    }

    void setViewMode() {
        String mode = GS.gs().getViewerMode().name();
        getFirebase().setUserProperty(
                getString(R.string.firebase_user_properties_view_mode),
                mode);
    }
}

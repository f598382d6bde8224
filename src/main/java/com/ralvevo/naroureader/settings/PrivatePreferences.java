/*
 * Supplies a private SharedPreferences file named "private_preferences" at version 1, and an
 * upgrade from version 0 sets GS.sIsPrivateFirstRun to true.
 */
package com.ralvevo.naroureader.settings;

import android.content.Context;
import android.content.SharedPreferences;

class PrivatePreferences extends GS.PreferenceProvider {

    private static final String NAME = "private_preferences";
    private static final int VERSION = 1;

    @Override
    SharedPreferences create(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    @Override
    void upgrade(SharedPreferences sp, SharedPreferences.Editor editor, int versionBefore) {
        // Only a move from version 0 sets the flag; upgrades from later versions change nothing.
        if (versionBefore == 0)
            GS.sIsPrivateFirstRun.set(true);
    }

    @Override
    int currentVersion() {
        return VERSION;
    }
}

/*
 * Offers the directories from GS as a list choice stored in GS's private data store, with the
 * chosen path shown as the summary. Each entry's label and value are the same absolute path.
 */
package com.ralvevo.naroureader.preferences;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import com.ralvevo.naroureader.settings.GS;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DirectorySelectPreference extends ListPreference {
    private final GS gs;

    public DirectorySelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        gs = GS.gs(context);

        setPreferenceDataStore(gs.privateDataStore());

        List<String> dirList = getDirList();

        int length = dirList.size();
        String[] strs = new String[length];
        dirList.toArray(strs);

        setEntries(strs);
        setEntryValues(strs);
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        if (defaultValue == null || TextUtils.isEmpty(defaultValue.toString())) {
            // A missing or empty XML default falls back to the root directory's absolute path.
            defaultValue = gs.getRootDir().getAbsolutePath();

            setSummary(getValue());
        }

        super.setDefaultValue(defaultValue);
    }

    @Override
    protected void notifyChanged() {
        super.notifyChanged();

        // Refreshing the summary on every change keeps it in step with the stored path.
        setSummary(getValue());
    }

    private List<String> getDirList() {
        // The set drops duplicate paths, so the list order follows HashSet iteration, not the
        // order GS returns.
        Set<String> set = new HashSet<>();

        for (File file : gs.getAvailableDirs()) {
            if (file == null) {
                continue;
            }

            set.add(file.getAbsolutePath());
        }

        return new ArrayList<>(set);
    }
}

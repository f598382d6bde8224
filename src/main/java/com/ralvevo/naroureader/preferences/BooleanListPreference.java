/*
 * Lets a list preference keep its choice as a boolean. The selected entry's value string is parsed
 * and persisted with persistBoolean, and at start the stored boolean is turned back into "true" or
 * "false" to select the matching entry.
 */
package com.ralvevo.naroureader.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class BooleanListPreference extends ListPreference {
    public BooleanListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public BooleanListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BooleanListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BooleanListPreference(Context context) {
        super(context);
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default as a boolean, false when the attribute is absent.
        return a.getBoolean(index, false);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setValue(String.valueOf(getPersistedBoolean(defaultValue == null ? false : (Boolean) defaultValue)));
    }

    @Override
    protected boolean persistString(String value) {
        // Boolean.parseBoolean yields true only for "true" in any letter case, so any other entry
        // value is stored as false.
        return super.persistBoolean(Boolean.parseBoolean(value));
    }
}

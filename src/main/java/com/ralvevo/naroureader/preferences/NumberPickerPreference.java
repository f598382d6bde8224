/*
 * Stores an integer preference chosen with a NumberPickerView in a dialog, and shows the current
 * value as text in the preference row. The bounds and a fallback value come from XML attributes.
 * The dialog fragment reads them from the preference to set up the picker. On a positive close it
 * writes the picked value back through setValue, which updates the row text, and then persists it.
 */
package com.ralvevo.naroureader.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceViewHolder;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.customviews.NumberPickerView;

public class NumberPickerPreference extends DialogPreference implements PreferenceDialogContainer {
    private int mMax;
    private int mMin;
    /**
     * Row text view; it stays null until the row is bound, so syncWidget skips updating before
     * then.
     */
    private TextView mWidget;
    private int mValue;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_number_picker_dialog);
        setWidgetLayoutResource(R.layout.view_text);
        // Attributes are read by index with defaults of 100 for max, 0 for min and 0 for value;
        // mValue also serves as the fallback when nothing is persisted.
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.NumberPickerPreference, 0, 0);
        try {
            mMax = a.getInteger(5, 100);
            mMin = a.getInteger(6, 0);
            mValue = a.getInteger(0, 0);
        } finally {
            a.recycle();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        mWidget = (TextView) holder.findViewById(android.R.id.text1);
        syncWidget();
    }

    private int getValue() {
        return mValue;
    }

    private void setValue(int value) {
        mValue = value;
        syncWidget();
    }

    private void syncWidget() {
        if (mWidget == null) return;
        mWidget.setText(String.valueOf(mValue));
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // The framework's defaultValue is not used; the persisted int falls back to the XML value
        // held in mValue.
        setValue(getPersistedInt(mValue));
    }

    @Override
    public DialogFragment newInstance(String key) {
        return NumberPickerPreferenceDialog.newInstance(key);
    }

    public static class NumberPickerPreferenceDialog extends PreferenceDialogFragmentCompat {
        private NumberPickerView mNumberPickerView;

        public NumberPickerPreferenceDialog() {
        }

        private static NumberPickerPreferenceDialog newInstance(String key) {
            final NumberPickerPreferenceDialog fragment = new NumberPickerPreferenceDialog();
            final Bundle b = new Bundle(1);
            b.putString(ARG_KEY, key);
            fragment.setArguments(b);
            return fragment;
        }

        @Override
        protected void onBindDialogView(View view) {
            super.onBindDialogView(view);
            final NumberPickerPreference preference = getNumberPickerPreference();
            mNumberPickerView = (NumberPickerView) view.findViewById(R.id.numberPickerView);
            // Only the upper bound is applied here, so a persisted 150 with max 100 shows 100; a
            // value below min is passed on unchanged.
            int value = Math.min(preference.getPersistedInt(preference.mValue), preference.mMax);
            mNumberPickerView.setMax(preference.mMax);
            mNumberPickerView.setMin(preference.mMin);
            mNumberPickerView.setValue(value);
        }

        private NumberPickerPreference getNumberPickerPreference() {
            return (NumberPickerPreference) getPreference();
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            // Only a positive close changes anything; setValue runs before persistInt so the row
            // text matches the saved value.
            if (positiveResult) {
                NumberPickerPreference preference = getNumberPickerPreference();
                preference.setValue(mNumberPickerView.getValue());
                preference.persistInt(preference.getValue());
            }
        }
    }
}

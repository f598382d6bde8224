/*
 * Picks a color for a theme or viewer setting from a list dialog and shows it as a swatch in the
 * preference row. The key decides the mode. Theme primary or accent lists the Colors.Theme names.
 * Viewer text or background lists an editable custom color first, then the Colors.Viewer presets.
 * The dialog fragment copies preview colors and entries from its preference and applies a tap at
 * once by closing as if OK were pressed. onDialogClosed then persists the chosen item and repaints
 * the swatch.
 */
package com.ralvevo.naroureader.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceViewHolder;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.dialogs.ColorEditDialogFragment;
import com.ralvevo.naroureader.settings.Colors;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.color.ColorSelectorAdapter;
import com.ralvevo.naroureader.utils.color.ColorSelectorItem;

import java.util.ArrayList;
import java.util.List;

public class ColorSelectPreference extends DialogPreference implements PreferenceDialogContainer {
    private static final String TAG = "ColorSelectPreference";

    public static class ColorSelectPreferenceDialog extends PreferenceDialogFragmentCompat {

        private String bgColor;
        private String txColor;
        private ColorSelectorItem customItem;
        private boolean mIsThemeColor;
        private boolean isModeTextColor;
        private String mDialogTitle;
        /**
         * Position of the chosen entry in the adapter; onDialogClosed reads the item at this
         * position.
         */
        private int mClickedDialogEntryIndex;
        private ColorSelectorAdapter adapter;

        private static ColorSelectPreferenceDialog newInstance(String key) {
            ColorSelectPreferenceDialog fragment = new ColorSelectPreferenceDialog();
            Bundle bundle = new Bundle(1);
            bundle.putString("key", key);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            ColorSelectPreference colorSelectPreference = getColorSelectPreference();

            ColorSelectorItem item = colorSelectPreference.getValue();

            bgColor = colorSelectPreference.bgColor;
            txColor = colorSelectPreference.txColor;
            isModeTextColor = colorSelectPreference.isModeTextColor;

            adapter = new ColorSelectorAdapter(getContext(), item.color, txColor, bgColor, colorSelectPreference.getEntries());
            mClickedDialogEntryIndex = adapter.getItemIndexOf(item.color);
            // In viewer modes position 0 holds the custom item built by createViewerItems; in
            // theme modes it is just the first theme entry, which the click handler never treats
            // as custom.
            customItem = (ColorSelectorItem) adapter.getItem(INDEX_CUSTOM);

            mIsThemeColor = colorSelectPreference.mIsThemeColor;
            mDialogTitle = CommonUtil.nvl(colorSelectPreference.getDialogTitle(), "").toString();
        }

        @Override
        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
            super.onPrepareDialogBuilder(builder);

            // Every tap is handled here; the list has no OK button, since the positive button is
            // cleared below.
            builder.setSingleChoiceItems(adapter, mClickedDialogEntryIndex, (dialog, which) -> {
                if (!mIsThemeColor && which == INDEX_CUSTOM) {
                    // When bgColor is null, as createEntries leaves it in background mode, the
                    // custom value seeds the background and txColor the text. Otherwise bgColor
                    // seeds the background and the custom value the text.
                    String defaultBgColor = bgColor == null ? customItem.value : bgColor;
                    String defaultTxColor = bgColor == null ? txColor : customItem.value;

                    Context context = getContext();
                    //カスタム選択時の処理
                    ColorEditDialogFragment.newDialogInstance(context, mDialogTitle, defaultBgColor, defaultTxColor, isModeTextColor, (i, v) -> {
                        //Custom ColorEditDialog結果編集
                        this.onClick(dialog, i);

                        // The editor's button is forwarded to this fragment's onClick, which
                        // records it as the clicked button, so the dismiss below reaches
                        // onDialogClosed with positiveResult true only after a confirmed edit. The
                        // new color is stored per theme in GS and written into customItem, so
                        // onDialogClosed finds it at position 0 and persists it.
                        if (DialogInterface.BUTTON_POSITIVE == i) {
                            GS gs = GS.gs(context);
                            int theme = gs.getTheme();
                            if (isModeTextColor) {
                                gs.setViewerTextCustomizedCustomColor(theme, v);
                            } else {
                                gs.setViewerBackgroundCustomizedCustomColor(theme, v);
                            }

                            customItem.value = v;
                            mClickedDialogEntryIndex = INDEX_CUSTOM;
                            adapter.setSelection(INDEX_CUSTOM);
                        }
                        // The list dialog also closes after a cancelled edit, and the stored value
                        // then stays unchanged.
                        dialog.dismiss();
                    }).show();
                } else {
                    // Any other tap counts as OK: the index is recorded, the positive button is
                    // reported, and dismissing makes onDialogClosed save it.
                    mClickedDialogEntryIndex = which;

                    onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    dialog.dismiss();

                    adapter.setSelection(which);
                }
            });
            // A null label removes the positive button, so choices take effect on tap.
            builder.setPositiveButton(null, null);
        }

        ColorSelectPreference getColorSelectPreference() {
            return (ColorSelectPreference) getPreference();
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            //positiveResult is a result from OK button(true) / cancel , back button(false).
            if (positiveResult && mClickedDialogEntryIndex >= 0) {
                ColorSelectorItem item = (ColorSelectorItem) adapter.getItem(mClickedDialogEntryIndex);

                // The change listener receives the item's stored string: a theme name in theme
                // modes or a color string in viewer modes.
                if (item != null && getColorSelectPreference().callChangeListener(item.value)) {
                    getColorSelectPreference().setValue(item);
                    getColorSelectPreference().changeBindViewColor();
                }
            }
        }
    }

    /**
     * Position of the custom entry, which createViewerItems always places first.
     */
    private static final int INDEX_CUSTOM = 0;
    /**
     * Preview colors for the dialog. In text mode bgColor holds the viewer background, in
     * background mode txColor holds the viewer text, and in theme modes the text is fixed to
     * #dddddd with no background.
     */
    private String txColor;
    private String bgColor;
    /**
     * Set only for the two primary keys; makes theme mode read the primary rather than the accent
     * color from GS.
     */
    private boolean mIsColorPrimary;
    private boolean mIsThemeColor;
    private boolean isModeTextColor;
    private List<ColorSelectorItem> mEntries;
    /**
     * Swatch view of the bound row; null until onBindViewHolder runs, and changeBindViewColor does
     * nothing while it is null.
     */
    private View mBindView;
    /**
     * Currently selected item; setValue compares against it to skip persisting an unchanged
     * choice.
     */
    private ColorSelectorItem mValue;

    public ColorSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWidgetLayoutResource(R.layout.preference_color_select);

        String key = getKey();

        // Light and dark keys set the same flags; gs.getTheme() in createEntries decides which
        // theme's colors are read.
        if (context.getString(R.string.pref_key_general_theme_light_color_primary).equals(key)) {
            mIsColorPrimary = true;
            mIsThemeColor = true;
            isModeTextColor = false;
        } else if (context.getString(R.string.pref_key_general_theme_dark_color_primary).equals(key)) {
            mIsColorPrimary = true;
            mIsThemeColor = true;
            isModeTextColor = false;
        } else if (context.getString(R.string.pref_key_general_theme_light_color_accent).equals(key)) {
            mIsThemeColor = true;
            isModeTextColor = false;
        } else if (context.getString(R.string.pref_key_general_theme_dark_color_accent).equals(key)) {
            mIsThemeColor = true;
            isModeTextColor = false;
        } else if (context.getString(R.string.pref_key_viewer_text_light_color).equals(key)) {
            isModeTextColor = true;
        } else if (context.getString(R.string.pref_key_viewer_text_dark_color).equals(key)) {
            isModeTextColor = true;
        } else if (context.getString(R.string.pref_key_viewer_bg_light_color).equals(key)) {
            isModeTextColor = false;
        } else if (context.getString(R.string.pref_key_viewer_bg_dark_color).equals(key)) {
            isModeTextColor = false;
        } else {
            // Any key outside the eight handled ones fails construction.
            throw new RuntimeException("undefined key");
        }

        // Entries and the current value are built once, from the GS values for the theme active at
        // construction.
        createEntries();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        mBindView = holder.findViewById(R.id.color);

        changeBindViewColor();
    }

    private List<ColorSelectorItem> getEntries() {
        return mEntries;
    }

    private void createEntries() {
        Context context = getContext();
        GS gs = GS.gs(context);
        int theme = gs.getTheme();

        if (mIsThemeColor) {
            Resources.Theme resTheme = context.getTheme();

            String value;

            txColor = "#dddddd";
            bgColor = null;

            if (mIsColorPrimary) {
                value = gs.getThemeColorPrimary(theme).name();
            } else {
                value = gs.getThemeColorAccent(theme).name();
            }

            // The stored enum name is looked up in Colors.Theme to get its display color for the
            // current resource theme.
            Colors.Theme themeMode = Colors.Theme.valueOf(value);

            mValue = new ColorSelectorItem(themeMode.name(), themeMode.name(), themeMode.getColor(context, resTheme));
            isModeTextColor = false;

            mEntries = new ArrayList<>();

            for (Colors.Theme theme1 : Colors.Theme.values()) {
                mEntries.add(new ColorSelectorItem(theme1.name(), theme1.name(), theme1.getColor(context, resTheme)));
            }
        } else {
            if (isModeTextColor) {
                bgColor = gs.getViewerBackgroundCustomColor(theme);
                String value = gs.getViewerTextCustomColor(theme);

                mValue = new ColorSelectorItem(value, value, Color.parseColor(value));

                // The custom entry shows the separately stored customized color, not the current
                // value, so picking a preset keeps the custom color available.
                value = gs.getViewerTextCustomizedCustomColor(theme);

                String title = context.getString(R.string.pref_viewer_color_custom);

                mEntries = createViewerItems(new ColorSelectorItem(title, value, Color.parseColor(value)));
            } else {
                txColor = gs.getViewerTextCustomColor(theme);
                String value = gs.getViewerBackgroundCustomColor(theme);

                mValue = new ColorSelectorItem(value, value, Color.parseColor(value));

                value = gs.getViewerBackgroundCustomizedCustomColor(theme);
                String title = context.getString(R.string.pref_viewer_color_custom);
                mEntries = createViewerItems(new ColorSelectorItem(title, value, Color.parseColor(value)));
            }
        }
    }

    private List<ColorSelectorItem> createViewerItems(ColorSelectorItem custom) {
        List<ColorSelectorItem> list = new ArrayList<>();

        list.add(custom);

        for (Colors.Viewer viewer : Colors.Viewer.values()) {
            list.add(new ColorSelectorItem(viewer.toString(), viewer.getColor(), Color.parseColor(viewer.getColor())));
        }

        return list;
    }

    public void setValue(ColorSelectorItem value) {
        // Null or an equal item is ignored, so nothing is persisted when the choice is unchanged.
        if (value != null && !value.equals(mValue)) {
            mValue = value;
            persistString(value.value);
        }
    }

    public ColorSelectorItem getValue() {
        return mValue;
    }

    private void changeBindViewColor() {
        if (null == mBindView) {
            return;
        }

        // The swatch follows the persisted string rather than mValue, falling back to mValue's
        // color only when nothing or an empty string is stored.
        String value = getPersistedString(null);

        int color;

        if (TextUtils.isEmpty(value)) {
            color = mValue.color;
        } else {
            if (mIsThemeColor) {
                // Theme modes persist an enum name and viewer modes a color string, so the two are
                // decoded differently.
                color = Colors.Theme.valueOf(value).getColor(getContext(), getContext().getTheme());
            } else {
                color = Color.parseColor(value);
            }
        }

        mBindView.setBackgroundColor(color);
    }

    public void setBackgroundColor(String bgColor) {
        // Empty or unchanged values are ignored; the new color reaches only dialogs created
        // afterwards, since onCreate copies it.
        if (!TextUtils.isEmpty(bgColor) && !bgColor.equals(this.bgColor)) {
            this.bgColor = bgColor;
        }
    }

    public void setTextColor(String txColor) {
        if (!TextUtils.isEmpty(txColor) && !txColor.equals(this.txColor)) {
            this.txColor = txColor;
        }
    }

    @Override
    public DialogFragment newInstance(String key) {
        return ColorSelectPreferenceDialog.newInstance(key);
    }
}

/*
 * Shows cache preferences as three checkboxes and two number pickers, loads them from a
 * CacheSetting and builds a new CacheSetting from the current widget state. The size and preload
 * pickers are linked through the total and preload fields so that the size never stays below
 * preload: moving one picker past the other pulls the other along. setCacheSetting also installs
 * the listener that ties the other controls to the auto-complete box.
 */
package com.ralvevo.naroureader.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.settings.CacheSetting;

public class CacheSettingView extends FrameLayout {
    private CheckBox cbAutoComplete;
    private CheckBox cbAutoCache;
    private CheckBox cbAutoDelete;
    private NumberPickerView npSize;
    private NumberPickerView npPreload;

    /**
     * These hold the last values seen from each picker. Both picker listeners compare them to keep
     * total at or above preload.
     */
    private int total;
    private int preload;

    public CacheSettingView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public CacheSettingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        init(context);
    }

    public CacheSettingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CacheSettingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);

    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.dialog_cache_setting, this, true);

        cbAutoComplete = findViewById(R.id.dialog_cache_setting_auto_complete);
        cbAutoCache = findViewById(R.id.dialog_cache_setting_auto_cache);
        cbAutoDelete = findViewById(R.id.dialog_cache_setting_auto_delete);
        npSize = findViewById(R.id.dialog_cache_setting_size);
        npPreload = findViewById(R.id.dialog_cache_setting_preload);

        npSize.setOnSeekBarChangeListener(new NumberPickerView.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(NumberPickerView seekBar, boolean b) {
                // Shrinking the size below the current preload lowers preload to match. For
                // example, a size dropped to 3 while preload is 5 sets preload to 3.
                total = seekBar.getValue();
                if (total < preload) {
                    npPreload.setValue(total);
                }
            }
            @Override
            public void onStartTrackingTouch(NumberPickerView seekBar) {

            }

            @Override
            public void onStopTrackingTouch(NumberPickerView seekBar) {

            }
        });

        npPreload.setOnSeekBarChangeListener(new NumberPickerView.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(NumberPickerView seekBar, boolean b) {
                // Raising preload above the size pushes the size up. For example, preload 7 with
                // size 5 sets the size to 7.
                preload = seekBar.getValue();
                if (total < preload) {
                    npSize.setValue(preload);
                }
            }

            @Override
            public void onStartTrackingTouch(NumberPickerView seekBar) {

            }

            @Override
            public void onStopTrackingTouch(NumberPickerView seekBar) {

            }
        });
    }

    public void setCacheSetting(CacheSetting cacheSetting) {
        cbAutoCache.setChecked(cacheSetting.isAutoCache());
        cbAutoDelete.setChecked(cacheSetting.isAutoDelete());
        // Checking auto complete disables the remaining manual options, and unchecking it enables
        // them again.
        cbAutoComplete.setOnCheckedChangeListener((compoundButton, b) -> {
            cbAutoCache.setEnabled(!b);
            cbAutoDelete.setEnabled(!b);
            npSize.setEnabled(!b);
            npPreload.setEnabled(!b);
        });
        // This is set after the listener is attached, so a checked value disables the other
        // controls right away.
        cbAutoComplete.setChecked(cacheSetting.isAutoComplete());
        preload = cacheSetting.getCachePreload();
        total = cacheSetting.getCacheSize();
        // A stored size below preload is corrected by raising the size. For example, size 5 and
        // preload 8 show both pickers at 8.
        if (total < preload) {
            total = preload;
        }
        npSize.setValue(total);
        npPreload.setValue(preload);
    }

    public CacheSetting getCacheSetting() {
        CacheSetting cacheSetting = new CacheSetting();
        cacheSetting.setAutoComplete(cbAutoComplete.isChecked());
        cacheSetting.setAutoCache(cbAutoCache.isChecked());
        cacheSetting.setAutoDelete(cbAutoDelete.isChecked());
        // Values come from the pickers, not from total and preload, so what the pickers show is
        // what gets saved.
        cacheSetting.setCacheSize(npSize.getValue());
        cacheSetting.setCachePreload(npPreload.getValue());
        return cacheSetting;
    }
}

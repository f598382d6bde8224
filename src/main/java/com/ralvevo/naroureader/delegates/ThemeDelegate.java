/*
 * Applies the user's chosen theme to an activity. It sets the base theme, layers the primary and
 * accent color styles and, optionally, the colored navigation bar style, then lets the window draw
 * system bar backgrounds. It next sets the task description for the recent apps screen, taking its
 * title color from the resolved primary color. The description is built on the first call and
 * reused for every later activity in the process.
 */
package com.ralvevo.naroureader.delegates;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;
import androidx.core.content.res.ResourcesCompat;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.settings.GS;

public class ThemeDelegate {

    /**
     * Built on the first applyTheme call and cached, so its title color stays the color resolved
     * at that call.
     */
    private static ActivityManager.TaskDescription sTaskDescription;

    public static void applyTheme(Activity activity) {
        GS gs = GS.gs(activity);
        final int theme = gs.getTheme();
        //テーマを変更
        activity.setTheme(theme);

        //カラーテーマを変更
        Resources.Theme t = activity.getTheme();
        // With force true, each style overrides attributes already set, so later styles win over
        // the base theme and over each other.
        t.applyStyle(gs.getThemeColorPrimary(theme).getStylePrimary(),true);
        t.applyStyle(gs.getThemeColorAccent(theme).getStyleAccent(),true);

        //ナビゲーションバーの色を設定
        if(gs.isUseColoredNavigationBar()) {
            t.applyStyle(R.style.ColorNavigationBar, true);
        }

        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Resolved after all styles are applied, so it reflects the chosen primary color.
        int titleColor = getThemeColorPrimary(activity, t);

        if (sTaskDescription == null) {
            // API 28 and later use the constructor that takes an icon resource id; older versions
            // use the deprecated constructor with no icon bitmap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                sTaskDescription = taskDescription(activity, titleColor);
            } else {
                @SuppressWarnings("deprecation")
                ActivityManager.TaskDescription old = taskDescriptionOld(activity, titleColor);
                sTaskDescription = old;
            }
        }
        activity.setTaskDescription(sTaskDescription);
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    private static ActivityManager.TaskDescription taskDescription(Context context, int titleColor) {
        TaskDescriptionApiPreload.load();
        return TaskDescriptionFactory.create(
                context.getString(R.string.app_name),
                R.mipmap.ic_launcher,
                titleColor
        );
    }

    @Deprecated
    private static ActivityManager.TaskDescription taskDescriptionOld(Context context, int titleColor) {
        return new ActivityManager.TaskDescription(
                context.getString(R.string.app_name),
                null,
                titleColor
        );
    }

    /**
     * テーマカラー（プライマリ）を取得する
     */
    private static int getThemeColorPrimary(Context context, Resources.Theme theme) {
        return  getThemeColor(context, theme, R.attr.colorPrimary);
    }

    public static int getThemeColorAccent(Context context, Resources.Theme theme) {
        return getThemeColor(context, theme, R.attr.colorAccent);
    }

    @SuppressWarnings("deprecation")
    public static int getThemeColor(Context context, Resources.Theme theme, int attrId) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, attribute references are followed, so resourceId names the color
        // resource that ResourcesCompat then reads with this theme.
        theme.resolveAttribute(attrId, typedValue, true);
        int colorRes = typedValue.resourceId;
        return ResourcesCompat.getColor(context.getResources(), colorRes, theme);
    }
}

/*
 * Wraps the support action bar of an AppCompatActivity so callers can set title, subtitle, home-up
 * options, theme and visibility without null checks of their own. The activity is held through a
 * weak reference. Each instance method re-resolves the bar through the static getActionBar and
 * returns silently when the activity has been collected, is not an AppCompatActivity, or has no
 * support action bar.
 */
package com.ralvevo.naroureader.delegates;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

public class ActionBarDelegate {

    private final WeakReference<AppCompatActivity> activityRef;

    public ActionBarDelegate(Activity activity) {
        // Any other Activity type is stored as a null reference, so every later call becomes a
        // no-op instead of failing a cast.
        AppCompatActivity appCompatActivity = activity instanceof AppCompatActivity ? (AppCompatActivity) activity : null;
        activityRef = new WeakReference<>(appCompatActivity);
    }

    /**
     * Static so callers holding only a FragmentActivity can reach the bar without a delegate;
     * non-AppCompat activities and null both give null.
     */
    public static ActionBar getActionBar(FragmentActivity activity) {
        if (activity instanceof AppCompatActivity) {
            return ((AppCompatActivity) activity).getSupportActionBar();
        } else {
            return null;
        }
    }

    public ActionBar getActionBar() {
        // Once the activity is collected, get() returns null, which fails the instanceof test and
        // yields null.
        return getActionBar(activityRef.get());
    }

    public void setDisplayHomeAsUpEnabled(boolean displayHomeAsUpEnabled) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) return;
        actionBar.setDisplayHomeAsUpEnabled(displayHomeAsUpEnabled);
    }

    public void setHomeButtonEnabled(boolean homeButtonEnabled) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) return;
        actionBar.setHomeButtonEnabled(homeButtonEnabled);
    }

    /**
     * ActionBarのテーマを変更
     */
    public void setTheme(int resId) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) return;
        // The style is applied to the action bar's themed context only, not to the activity's own
        // theme.
        Context themedContext = actionBar.getThemedContext();
        if (themedContext == null) return;
        themedContext.setTheme(resId);
    }

    /**
     * Static variant of setTitle for callers that have no delegate instance.
     */
    public static void setTitle(FragmentActivity activity, int titleId) {
        ActionBar actionBar = getActionBar(activity);
        if (actionBar == null) return;
        actionBar.setTitle(titleId);
    }

    public void setTitle(int titleId) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) return;
        actionBar.setTitle(titleId);
    }

    public void setTitle(String title) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) return;
        actionBar.setTitle(title);
    }

    public void setSubtitle(String subtitle) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) return;
        actionBar.setSubtitle(subtitle);
    }

    public void show() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) return;
        actionBar.show();
    }

    public void hide() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) return;
        actionBar.hide();
    }
}

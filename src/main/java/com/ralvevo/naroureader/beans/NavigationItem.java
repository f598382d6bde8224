/*
 * Describes one entry of a navigation list: a fixed id, text, optional subtext, an icon resource,
 * and a flag marking folder entries. Plain entries come from make(), and folders from
 * makeFolder(), which sets the folder icon and leaves out the subtext. Behavior is attached
 * afterward with chainable setters. A NavigationCallback makes the entry clickable and receives
 * navigate() calls together with the target view, and a tag can be attached for the callback to
 * read.
 */
package com.ralvevo.naroureader.beans;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.presenters.NavigationPresenter;

public class NavigationItem {
    public final  long   id;
    private final String text;
    private final String subtext;
    private       NavigationCallback mCallback;
    private       Object mTag;
    private final int iconResId;
    public  final boolean isParent;

    public static NavigationItem make(long id, String text, String subtext, int iconResId) {
        return new NavigationItem(id, text, subtext, iconResId, false);
    }


    public static NavigationItem makeFolder(long id, String text) {
        return new NavigationItem(
            id
            , text
            , null
            , R.drawable.ic_baseline_folder_24
            , true
        );
    }

    private NavigationItem(long id, String text, String subtext, int iconResId, boolean isParent) {
        this.id       = id;
        this.text     = text;
        this.subtext  = subtext;
        this.iconResId = iconResId;
        this.isParent = isParent;
    }

    /**
     * Returns this so the callback and tag can be chained onto make(); passing null makes the
     * entry unclickable again.
     */
    public NavigationItem setNavigationCallback(NavigationCallback callback) {
        mCallback = callback;
        return this;
    }

    public NavigationItem setTag(Object tag) {
        mTag = tag;
        return this;
    }

    public Object getTag() {
        return mTag;
    }

    public boolean isClickable() {
        return mCallback != null;
    }

    /**
     * Does nothing for an entry without a callback, so callers can invoke it on any entry.
     */
    public void navigate(NavigationPresenter.View target) {
        if (isClickable()) {
            mCallback.onNavigate(this, target);
        }
    }

    public String getText() {
        return text;
    }

    public String getSubText() {
        return subtext;
    }

    public int getIconResId() {
        return iconResId;
    }

    public interface NavigationCallback {
        void onNavigate(NavigationItem target, NavigationPresenter.View view);
    }
}

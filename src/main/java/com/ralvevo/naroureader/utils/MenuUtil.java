/*
 * Null-tolerant helpers that set a menu item's visibility or action-bar placement.
 */
package com.ralvevo.naroureader.utils;

import android.view.Menu;
import android.view.MenuItem;

@SuppressWarnings("unused")
public class MenuUtil {
    /**
     * findItem gives null for an id not in the menu, so an absent id, like a null item, is quietly
     * ignored.
     */
    public static void visible(Menu menu, int itemId, boolean visible) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    public static void visible(MenuItem item, boolean visible) {
        if (item != null) {
            item.setVisible(visible);
        }
    }

    public static void showAsAction(Menu menu, int itemId, int showAsAction) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setShowAsAction(showAsAction);
        }
    }
}

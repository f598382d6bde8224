/*
 * Applies a BlendModeColorFilter, a class from API level 29, to a drawable.
 */
package com.ralvevo.verticaltextview;

import android.graphics.BlendModeColorFilter;
import android.graphics.drawable.Drawable;

class CompatUtilQ {
    static void setColorFilter(Drawable drawable, BlendModeColorFilter filter) {
        drawable.setColorFilter(filter);
    }

}

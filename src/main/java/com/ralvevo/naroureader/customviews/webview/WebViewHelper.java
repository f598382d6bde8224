/*
 * Turns WebView dark rendering on or off: algorithmic darkening on API 33 and later, the
 * force-dark setting on API 29 to 32, and nothing on older versions or for a null view.
 */
package com.ralvevo.naroureader.customviews.webview;

import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;

public class WebViewHelper {

    public static void applyForceDarkEnabled(@Nullable WebView view, boolean enabled) {
        if (view == null) {
            return;
        }

        WebSettings settings = view.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // 33
            settings.setAlgorithmicDarkeningAllowed(enabled);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // 29
            settings.setForceDark(enabled ? WebSettings.FORCE_DARK_AUTO : WebSettings.FORCE_DARK_OFF);
        }
    }
}

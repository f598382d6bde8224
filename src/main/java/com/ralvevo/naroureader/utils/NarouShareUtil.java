/*
 * Returns a URL's n query parameter only when its host equals the host of the app's share-URL
 * string resource, and null otherwise.
 */
package com.ralvevo.naroureader.utils;

import android.net.Uri;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;

public class NarouShareUtil {

    public static String getNcodes(String url) {
        Uri uri = Uri.parse(url);

        String shareHost = Uri.parse(RootModule.getContext().getString(R.string.url_narou_share)).getHost();
        return StringUtil.equals(shareHost, uri.getHost()) ? uri.getQueryParameter("n") : null;
    }
}

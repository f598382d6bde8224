package com.ralvevo.naroureader.content;

import android.net.Uri;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;

public class Content {
    private static String sAuthority;
    private static String sUriBase;

    private static String getAuthority() {
        if (sAuthority == null) {
            sAuthority = RootModule.getContext().getString(R.string.file_provider_authorities);
        }

        return sAuthority;
    }

    private static String getUriBase() {
        if (sUriBase == null) {
            sUriBase = "content://" + getAuthority() + "/";
        }

        return sUriBase;
    }

    public enum Contract {
        CacheFile("cache"),
        NovelInfoUpdated("novel_info_updated"),
        UpdateServiceFinished("update_service_finished"),
        Ranking("ranking"),
        Search("search"),
        Import("import"),
        Watch("watch"),
        Font("font");

        final String notifyPath;

        Contract(String notifyPath) {
            this.notifyPath = notifyPath;
        }

        /**
         * Each extra segment is appended through its toString; for example, Watch.toUri(5) gives
         * the base followed by "watch/5".
         */
        public Uri toUri(Object... paths) {
            StringBuilder sb = new StringBuilder();
            sb.append(Content.getUriBase());
            sb.append(notifyPath);
            if (paths != null && 0 < paths.length) {
                for (Object obj : paths) {
                    sb.append("/");
                    sb.append(obj);
                }
            }
            return Uri.parse(sb.toString());
        }

        /**
         * Returns the rest of the URI after this contract's base, including the leading slash, or
         * null when the URI does not start with that base.
         */
        public String getPath(Uri uri) {
            if (uri == null) return null;
            String uriStr = uri.toString();
            String basePath = toUri().toString();
            if (!uriStr.startsWith(basePath)) return null;
            return uriStr.substring(basePath.length());
        }
    }

}

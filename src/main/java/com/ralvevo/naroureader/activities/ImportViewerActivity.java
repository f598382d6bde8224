/*
 * Hosts an ImportViewerFragment for a URL, passing through three flags chosen by the caller, and
 * manages cookies around the screen's lifetime. The cookie manager is set up in onCreate, and
 * cookies are saved in onDestroy before super.onDestroy runs.
 */
package com.ralvevo.naroureader.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.fragments.ImportViewerFragment;
import com.ralvevo.naroureader.utils.CookieUtil;

public class ImportViewerActivity extends ReaderActivityBase {
    private static final String KEY_URL = "KEY_URL";
    private static final String KEY_IS_IMPORT = "KEY_IS_IMPORT";
    private static final String KEY_IS_SCALABLE = "KEY_IS_SCALABLE";
    private static final String KEY_OPEN_WITH_READER = "KEY_OPEN_WITH_READER";

    /**
     * Uses RootModule's context, so the intent can be built without a caller's context.
     */
    public static Intent provideIntent(String url, boolean isImport, boolean isScalable, boolean openWithReader) {
        var context = RootModule.getContext();
        var intent = new Intent(context, ImportViewerActivity.class);

        intent.putExtra(KEY_URL, url)
                .putExtra(KEY_IS_IMPORT, isImport)
                .putExtra(KEY_IS_SCALABLE, isScalable)
                .putExtra(KEY_OPEN_WITH_READER, openWithReader);

        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CookieUtil.initCookieManager();
    }

    @Override
    protected void onDestroy() {
        CookieUtil.saveCookie(this);
        super.onDestroy();
    }

    @Override
    public void setContent(@Nullable Intent intent, @Nullable Bundle savedInstanceState) {
        // Missing extras fall back to import on, scaling off and reader off. The bundle returned
        // by newArguments becomes the fragment's arguments.
        var fragment = ImportViewerFragment.newArguments(
                intent.getStringExtra(KEY_URL),
                intent.getBooleanExtra(KEY_IS_IMPORT, true),
                intent.getBooleanExtra(KEY_IS_SCALABLE, false),
                intent.getBooleanExtra(KEY_OPEN_WITH_READER, false));
        moveFragment(ImportViewerFragment.class, fragment, false);
    }

    @Override
    protected int getContentViewResId() {
        return R.layout.activity_base_layout;
    }
}

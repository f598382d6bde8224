package com.ralvevo.naroureader.activities;

import android.content.Intent;
import android.os.Bundle;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.fragments.ImportNovelFragment;

/**
 * Lists the novels linked from a page (or named by a share URL) so they can be imported.
 */
public class UpdateNovelActivity extends ReaderActivityBase {

    /**
     * The url travels as the extras of ImportNovelFragment's Share mode.
     */
    public static Intent provideIntent(String url) {
        return new Intent(RootModule.getContext(), UpdateNovelActivity.class)
                .putExtras(ImportNovelFragment.newArgumentsForImport(url));
    }

    @Override public void setContent(Intent intent, Bundle savedInstance) {
        moveFragment(ImportNovelFragment.class, intent.getExtras(), false);
    }

    @Override protected int getContentViewResId() { return R.layout.activity_base_layout; }
}

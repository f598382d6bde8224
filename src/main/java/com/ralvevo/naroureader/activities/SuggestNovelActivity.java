/*
 * Hosts ImportNovelFragment, using the intent's extras as its arguments with no back stack entry.
 */
package com.ralvevo.naroureader.activities;

import android.content.Intent;
import android.os.Bundle;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.fragments.ImportNovelFragment;

public class SuggestNovelActivity extends ReaderActivityBase {

    public static Intent provideIntent(Bundle param) {
        // putExtras copies the entries of param into the intent's extras.
        return new Intent(RootModule.getContext(), SuggestNovelActivity.class).putExtras(param);
    }

    @Override public void setContent(Intent intent, Bundle savedInstance) {
        Bundle args = intent == null ? null : intent.getExtras();
        // Without extras, finish is requested.
        if (args == null) finish();
        moveFragment(ImportNovelFragment.class, args, false);
    }

    @Override protected int getContentViewResId() { return R.layout.activity_base_layout; }
}

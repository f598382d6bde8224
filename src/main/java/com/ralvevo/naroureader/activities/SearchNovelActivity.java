/*
 * Hosts SearchNovelFragment, passing the intent's extras as its arguments with no back stack
 * entry.
 */
package com.ralvevo.naroureader.activities;

import android.content.Intent;
import android.os.Bundle;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.fragments.SearchNovelFragment;

public class SearchNovelActivity extends ReaderActivityBase {
    @Override public void setContent(Intent intent, Bundle savedInstance) {
        // A null intent or an intent without extras gives the fragment null arguments.
        Bundle args = intent == null ? null : intent.getExtras();
        moveFragment(SearchNovelFragment.class, args, false);
    }

    public static Intent provideIntent() {
        return new Intent(RootModule.getContext(), SearchNovelActivity.class);
    }
    
    @Override protected int getContentViewResId() { return R.layout.activity_base_layout; }

}

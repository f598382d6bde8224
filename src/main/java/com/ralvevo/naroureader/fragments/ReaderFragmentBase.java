/*
 * A base class for reader screen fragments that turns on the options menu and creates a
 * ReaderActivityDelegate in onCreate. In onViewCreated it wraps the host activity's action bar and
 * passes it to the setActionBar hook, but only when one exists. Subclasses override onBackKeyDown
 * and setActionBar to change behaviour, and call showChooser to share plain text.
 */
package com.ralvevo.naroureader.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.delegates.ActionBarDelegate;
import com.ralvevo.naroureader.delegates.ReaderActivityDelegate;
import com.ralvevo.naroureader.enums.MimeType;

public abstract class ReaderFragmentBase extends Fragment {

    /**
     * Created in onViewCreated, so it is null before the view exists; the local variable in that
     * method shadows this name.
     */
    protected ActionBarDelegate actionBar;
    protected ReaderActivityDelegate mDelegate;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mDelegate = new ReaderActivityDelegate(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        actionBar = new ActionBarDelegate(getActivity());
        ActionBar actionBar = this.actionBar.getActionBar();
        if(actionBar != null) {
            setActionBar(actionBar);
        }
    }

    /**
     * The default of false lets the back key fall through to normal handling.
     */
    public boolean onBackKeyDown() {
        // オーバーライドして挙動を変える
        return false;
    }

    @SuppressWarnings("SameReturnValue")
    protected boolean isTablet() {
        return mDelegate.isTablet();
    }

    /**
     * An empty hook; subclasses override it to configure the bar, and it is never called when the
     * activity has no action bar.
     */
    protected void setActionBar(ActionBar actionBar) {}

    protected void showChooser(String subject, String text) {
        FragmentActivity activity = getActivity();
        // Does nothing when the fragment is detached, since the chooser needs an activity to start
        // from.
        if(activity == null) {
            return;
        }
        new ShareCompat.IntentBuilder(activity)
                .setChooserTitle(R.string.novel_list_share_chooser_title)
                .setSubject(subject)
                .setText(text)
                .setType(MimeType.TextPlain.value)
                .startChooser();
    }
}

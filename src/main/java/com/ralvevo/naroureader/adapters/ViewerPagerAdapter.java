/*
 * Supplies the viewer pager with one page fragment per episode, plus one trailing last-page
 * fragment. Episode numbers are 1-based and positions 0-based (number = position + 1). Each
 * fragment's arguments are built from a state that the view model creates for that number.
 * onUpdateNovel sets the novel, and the pager is only notified when the episode total changes.
 * getFragmentPosition and getItemId map fragments back to positions and ids, using LAST_PAGE_ID
 * for the extra page.
 */
package com.ralvevo.naroureader.adapters;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.fragments.ViewerLastPageFragment;
import com.ralvevo.naroureader.fragments.ViewerPageFragment;
import com.ralvevo.naroureader.viewmodel.VMState;
import com.ralvevo.naroureader.viewmodel.ViewerActivityViewModel;
import com.ralvevo.naroureader.viewmodel.ViewerPageState;

public class ViewerPagerAdapter extends FragmentLimitedStatePagerAdapter {

    /**
     * -2 lies outside both the episode numbers, which start at 1, and the positions, which start
     * at 0.
     */
    private static final int LAST_PAGE_ID = -2;

    @SuppressWarnings("unused")
    private static final String TAG = "ViewerPagerAdapter";

    private final ViewerActivityViewModel vm;

    private ListBean novel;

    public ViewerPagerAdapter(FragmentManager fm, ViewerActivityViewModel vm) {
        super(fm);
        this.vm = vm;
    }

    @Override
    public Fragment getItem(int position) {
        int number = getNumber(position);

        Fragment fragment;
        if (isLastPage(position)) {
            fragment = new ViewerLastPageFragment();
        } else {
            fragment = new ViewerPageFragment();
        }

        // The last page also gets a state, for number count + 1; with 10 episodes, position 10 is
        // the last page and is given number 11.
        ViewerPageState viewerPageState = vm.createChildState(number);
        Bundle args = viewerPageState.toBundle();
        fragment.setArguments(args);

        return fragment;
    }

    public boolean isLastPage(int position) {
        int last = getCount() - 1;
        return last == position;
    }

    @Override
    public int getCount() {
        // With no novel or zero episodes there are no pages at all, so no last page is added. With
        // 10 episodes, the count is 11: positions 0–9 are episodes 1–10 and position 10 is the
        // last page.
        if (novel == null) return 0;
        int count = novel.getAllNo();
        if (count == 0) return 0;
        return count + 1; // 最後の画面を付け足す
    }

    public void onUpdateNovel(@Nullable ListBean novel) {
        // The early return happens only when both the old and the new novel are null.
        if (this.novel == null && novel == null) return;

        int oldCount = this.novel != null ? this.novel.getAllNo() : 0;
        int newCount = novel != null ? novel.getAllNo() : 0;
        this.novel = novel;

        // Only a change in episode count notifies the pager; a new novel with the same count keeps
        // the existing pages.
        if (oldCount != newCount) notifyDataSetChanged();
    }

    @Override
    public int getFragmentPosition(Fragment fragment) {
        // Any fragment whose class is not exactly ViewerPageFragment, subclasses included, is
        // reported as the last page.
        if (fragment.getClass() != ViewerPageFragment.class) {
            return LAST_PAGE_ID;
        }
        Bundle arguments = fragment.getArguments();
        if (arguments == null) return LAST_PAGE_ID;
        ViewerPageState vpState = (ViewerPageState) VMState.fromBundle(arguments);
        if (vpState == null) return LAST_PAGE_ID;

        int position = getPosition(vpState.number());
        // A page fragment whose number now falls on the last position, for example after the
        // episode count shrinks, is reported as the last page.
        if (isLastPage(position)) return LAST_PAGE_ID;
        return position;
    }

    // 画面に登録されているfragmentのIDを返す
    @Override
    public long getItemId(int position) {
        // Position count - 1 gets LAST_PAGE_ID; every other position gets its episode number as
        // its id.
        if (isLastPage(position)) return LAST_PAGE_ID;
        return getNumber(position);
    }

    public int getNumber(int position) {
        return position + 1;
    }

    public int getPosition(int number) {
        return number - 1;
    }
}

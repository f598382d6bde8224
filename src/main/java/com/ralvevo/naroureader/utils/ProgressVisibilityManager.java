/*
 * Switches a screen among a main view, a progress view and an optional empty view, showing one at
 * a time; none is shown in the empty state when no empty view was given. The state field remembers
 * the current choice, so asking again for the same state does nothing, not even re-applying
 * visibility. The animated variants fade the outgoing view out and the incoming one in, choosing
 * by current visibility. For that reason the fades must be set up before visibility is changed.
 */
package com.ralvevo.naroureader.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.ralvevo.naroureader.enums.ProgressState;

public class ProgressVisibilityManager {

    private final View mProgressView;
    private final ViewGroup mMainView;
    private final View mEmptyView;

    private ProgressState state;

    /**
     * Starts in Main: the three-argument constructor first sets Empty and hides the main view, and
     * this constructor then overrides both.
     */
    public ProgressVisibilityManager(ViewGroup mainView, View progressView) {
        this(mainView, progressView, null);
        state = ProgressState.Main;
        mProgressView.setVisibility(View.GONE);
        mMainView.setVisibility(View.VISIBLE);
    }

    /**
     * emptyView may be null; the screen then starts with both other views hidden.
     */
    public ProgressVisibilityManager(ViewGroup mainView, View progressView, View emptyView) {
        mMainView = mainView;
        mProgressView = progressView;
        mEmptyView = emptyView;

        mProgressView.setVisibility(View.GONE);
        mMainView.setVisibility(View.GONE);
        if (mEmptyView != null)
            mEmptyView.setVisibility(View.VISIBLE);

        state = ProgressState.Empty;
    }

    /**
     * Applies a state without animation; the empty state has no animated form.
     */
    public void setState(ProgressState state) {
        switch (state) {
            case Main:
                showMainView(false);
                break;
            case Progress:
                showProgressView(false);
                break;
            case Empty:
                showEmptyView();
                break;
        }
    }

    public void showProgressView() { showProgressView(true); }

    public void showProgressView(boolean needAnimation) {
        if (ProgressState.Progress == state)
            return;
        else
            state = ProgressState.Progress;

        // The fades read visibility before the GONE/VISIBLE lines below change it; the
        // non-animated path cancels any fade still attached.
        if (needAnimation) {
            setFadeOutAnimation(mMainView);
            setFadeInAnimation(mProgressView);
        } else
            clearAnimation();

        mMainView.setVisibility(View.GONE);
        mProgressView.setVisibility(View.VISIBLE);
        if (mEmptyView != null)
            mEmptyView.setVisibility(View.GONE);
    }

    public void showMainView() { showMainView(true); }

    public void showMainView(boolean needAnimation) {
        if (ProgressState.Main == state)
            return;
        else
            state = ProgressState.Main;

        if (needAnimation) {
            setFadeOutAnimation(mProgressView);
            setFadeInAnimation(mMainView);
        } else
            clearAnimation();

        mProgressView.setVisibility(View.GONE);
        mMainView.setVisibility(View.VISIBLE);
        if (mEmptyView != null)
            mEmptyView.setVisibility(View.GONE);
    }

    /**
     * Does not clear animations set by the other show methods.
     */
    public void showEmptyView() {
        if (ProgressState.Empty == state)
            return;
        else
            state = ProgressState.Empty;

        mProgressView.setVisibility(View.GONE);
        mMainView.setVisibility(View.GONE);
        if (mEmptyView != null)
            mEmptyView.setVisibility(View.VISIBLE);
    }

    private void clearAnimation() {
        mMainView.clearAnimation();
        mProgressView.clearAnimation();
    }

    private boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Fades in only a view that is not yet visible; an already visible view just has any animation
     * cleared.
     */
    private void setFadeInAnimation(View view) {
        if (!isVisible(view))
            view.startAnimation(
                    AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in));
        else
            view.clearAnimation();
    }

    private void setFadeOutAnimation(View view) {
        if (isVisible(view))
            view.startAnimation(
                    AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_out));
        else
            view.clearAnimation();
    }
}

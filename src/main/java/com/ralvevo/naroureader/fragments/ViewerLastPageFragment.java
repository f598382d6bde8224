/*
 * Shows the reader's final page for a novel, with buttons for checking for updates, opening info,
 * writer, impression, review and point pages, and marking the novel read to the end. Two view
 * models drive it: an activity-scoped one shared with the host viewer and a fragment-scoped one
 * built from the fragment arguments. The current novel flows from the activity model into the
 * fragment model, and page info flows back the other way. Button clicks go to the fragment model,
 * whose LiveData and one-shot events come back here to drive button state, a progress dialog, web
 * navigation and messages.
 */
package com.ralvevo.naroureader.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.snackbar.Snackbar;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.ads.AdModule;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.delegates.ReaderActivityDelegate;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.MessageUtils;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;
import com.ralvevo.naroureader.viewmodel.ViewerActivityViewModel;
import com.ralvevo.naroureader.viewmodel.ViewerLastPageViewModel;

public class ViewerLastPageFragment extends Fragment {
    private static final String TAG = "ViewerLastPageFragment";

    /**
     * Ad containers and their ad views, which are paused, detached and destroyed in onDestroy if
     * present.
     */
    private FrameLayout adContainerInStream;
    private FrameLayout adContainerHeader;
    private View adViewInStream;
    private View adViewHeader;
    private View viewRoot;
    /**
     * Created lazily on the first loading signal and reused for later ones.
     */
    private Dialog progressDialog;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The delegate is built here, before any view exists, because showWebView uses it to
        // navigate.
        setHasOptionsMenu(true);

        delegate = new ReaderActivityDelegate(this);
    }

    /**
     * Each ad view is paused, removed from its container and then destroyed, so the ad is stopped
     * before it leaves the hierarchy. The button fields may still be null if onViewCreated
     * returned early, which is why each one is checked before its listener is cleared.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        progressDialog = null;
        if(adViewInStream != null) {
            AdModule.pause(adViewInStream);
            adContainerInStream.removeView(adViewInStream);
            AdModule.destroy(adViewInStream);
            adViewInStream = null;
        }

        if(adViewHeader != null) {
            AdModule.pause(adViewHeader);
            adContainerHeader.removeView(adViewHeader);
            AdModule.destroy(adViewHeader);
            adViewHeader = null;
        }

        if(btnUpdate != null) btnUpdate.setOnClickListener(null);
        if(btnInfo != null) btnInfo.setOnClickListener(null);
        if(btnWriterPage != null) btnWriterPage.setOnClickListener(null);
        if(btnUpdate != null) btnUpdate.setOnClickListener(null);
        if(btnImpressions != null) btnImpressions.setOnClickListener(null);
        if(btnReview != null) btnReview.setOnClickListener(null);
        if(btnPointReview != null) btnPointReview.setOnClickListener(null);
    }

    private ReaderActivityDelegate delegate;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_viewer_last_page, container, false);
    }

    private ViewerActivityViewModel pvm;
    private ViewerLastPageViewModel vm;

    @Override public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity pactivity = getActivity();
        // Without a host activity there is no shared model, and the page is hidden below.
        pvm = null != pactivity ? StatefulViewModelProvider.get(pactivity, ViewerActivityViewModel.FACTORY, null) : null;

        // The fragment arguments seed this model, which reports isInvalid when it cannot serve the
        // page.
        vm = StatefulViewModelProvider.get(this, ViewerLastPageViewModel.FACTORY, getArguments());

        viewRoot = view.findViewById(R.id.root);

        // Returning here skips all button lookups and observers, so those fields stay null and the
        // root stays hidden but keeps its layout space.
        if(null == pvm || vm.isInvalid) {
            viewRoot.setVisibility(View.INVISIBLE);
            return;
        }

        // The in-stream ad is bound to the view lifecycle only when the model's adType differs
        // from 1; otherwise adContainerInStream stays null.
        if(1 != vm.adType()) {
            adContainerInStream = view.findViewById(R.id.adContainerInStream);
            AdModule.bindViewerLastPageInStream(getViewLifecycleOwner(), adContainerInStream);
        }

        btnUpdate = view.findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(v -> vm.onButtonCheckUpdateClick());
        btnUpdateImage = btnUpdate.findViewById(R.id.ivUpdate);
        btnUpdateText = btnUpdate.findViewById(R.id.tvUpdate);

        // One shared listener routes each click to the matching view model handler by view id; ids
        // not listed are ignored.
        View.OnClickListener listener = v -> {
            int id = v.getId();
            if(id == R.id.btnInfo) {
                vm.onButtonInfoClick();
            } else if(id == R.id.btnWriterPage) {
                vm.onButtonWriterPageClick();
            } else if(id == R.id.btnImpressions) {
                vm.onButtonImpressionsClick();
            } else if(id == R.id.btnReview) {
                vm.onButtonReviewClick();
            } else if(id == R.id.btnPoint) {
                vm.onButtonPointClick();
            } else if(id == R.id.btnSetReadEnd) {
                vm.onButtonSetReadEndClick();
            }
        };

        btnInfo = view.findViewById(R.id.btnInfo);
        btnWriterPage = view.findViewById(R.id.btnWriterPage);
        btnImpressions = view.findViewById(R.id.btnImpressions);
        btnReview = view.findViewById(R.id.btnReview);
        btnPointReview = view.findViewById(R.id.btnPoint);
        btnSetReadEnd = view.findViewById(R.id.btnSetReadEnd);

        btnInfo.setOnClickListener(listener);
        btnWriterPage.setOnClickListener(listener);
        btnImpressions.setOnClickListener(listener);
        btnReview.setOnClickListener(listener);
        btnPointReview.setOnClickListener(listener);
        // Kept hidden until shioriButtonShown reports true.
        btnSetReadEnd.setVisibility(View.GONE);
        btnSetReadEnd.setOnClickListener(listener);

        // Runs last because the observers write to the button fields looked up above.
        setupObserver();
    }

    /**
     * Every observation uses the view lifecycle owner, so callbacks stop when the view is
     * destroyed while the fragment itself remains.
     */
    private void setupObserver() {
        final LifecycleOwner lifecycleOwner = getViewLifecycleOwner();

        // Each novel published by the activity model is passed on to the fragment model.
        pvm.currentNovel.observe(lifecycleOwner, (ListBean val) -> vm.onNovelUpdated((ListBean) val));
        vm.shioriButtonShown.observe(lifecycleOwner, (Boolean val) -> btnSetReadEnd.setVisibility(val ? View.VISIBLE : View.GONE));
        vm.shioriButtonEnabled.observe(lifecycleOwner, (Boolean val) -> btnSetReadEnd.setEnabled((boolean) val));
        vm.isUpdating.observe(lifecycleOwner, (Boolean val) -> setUpdateButtonState((boolean) val));

        // Page info computed here is reported back to the activity model.
        vm.pageInfo.observe(lifecycleOwner, pvm::onPageInfoChanged);

        // A true value shows the loading dialog and false dismisses it.
        vm.loadingLastPage.observe(lifecycleOwner, (Boolean val) -> {
            if(val) {
                showProgressDialog();
            } else {
                dismissProgressDialog();
            }
        });

        Event.observe(vm.requestOpenUrlEvent, lifecycleOwner, (String val) -> showWebView(val));
        // The point URL is the emitted string with the url_point resource appended, then opened
        // like any other link.
        Event.observe(vm.requestShowPointEvent, lifecycleOwner, (String val) -> showWebView(val + getString(R.string.url_point)));
        // The impression URL is formatted from the novel's server value and code.
        Event.observe(vm.requestOpenImpressionEvent, lifecycleOwner, (ListBean val) -> showWebView(getString(R.string.url_impression, val.getServerD(), val.getDcode())));
        Event.observe(vm.requestShowNoNetworkConnectionMessageEvent, lifecycleOwner, (Boolean val) -> showNoNetworkConnectionMessage());
        Event.observe(vm.requestShowGetDataFailedMessageEvent, lifecycleOwner, (Boolean val) -> showGetDataFailedMessage());
        Event.observe(vm.requestShowSetReadEndMessageEvent, lifecycleOwner, (Boolean val) -> showSetReadEndMessage());
    }

    /**
     * Null or empty URLs are dropped without navigating.
     */
    private void showWebView(@Nullable String value) {
        if(TextUtils.isEmpty(value)) return;

        delegate.toWebViewForImport(value, true, false);
    }

    private void showNoNetworkConnectionMessage() {
        MessageUtils.showToast(getContext(), R.string.disabled_connect_network);
    }

    @Nullable
    private View btnUpdate;
    @Nullable
    private ImageView btnUpdateImage;
    @Nullable
    private TextView btnUpdateText;
    @Nullable
    private View btnInfo;
    @Nullable
    private View btnWriterPage;
    @Nullable
    private View btnImpressions;
    @Nullable
    private View btnReview;
    @Nullable
    private View btnPointReview;
    @Nullable
    private View btnSetReadEnd;

    /**
     * The updating state is mirrored to the activity model before the button changes. While
     * updating, the label switches, the icon spins and the button is disabled so the check cannot
     * be started twice. When updating ends, the label and icon are restored and the button is
     * enabled again.
     */
    private void setUpdateButtonState(boolean enabled) {
        pvm.setUpdatingByUser(enabled);
        if(enabled) {
            btnUpdateText.setText(R.string.viewer_last_page_menu_updating);
            // The icon turns from 360 to 0 degrees around its centre, one turn every 700 ms,
            // repeating until clearAnimation. The pivot comes from the current size, so an icon
            // not yet laid out (width 0) spins about its corner.
            RotateAnimation anim = new RotateAnimation(360, 0, btnUpdateImage.getWidth() * 0.5f, btnUpdateImage.getHeight() * 0.5f);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(RotateAnimation.INFINITE);
            anim.setDuration(700);
            btnUpdateImage.startAnimation(anim);
            btnUpdate.setEnabled(false);
        } else {
            btnUpdateText.setText(R.string.viewer_last_page_menu_update);
            btnUpdateImage.clearAnimation();
            btnUpdate.setEnabled(true);
        }
    }

    /**
     * When attached, a Snackbar is shown on the root view; duration 0 is Snackbar's long length.
     * Otherwise the message falls back to a toast.
     */
    private void showSetReadEndMessage() {
        if(isAdded()) {
            Snackbar.make(viewRoot, R.string.viewer_set_shiori, 0).show();
        } else {
            MessageUtils.showToast(getContext(), R.string.viewer_set_shiori);
        }
    }

    /**
     * The dialog is created once and then re-shown on each later loading signal.
     */
    private void showProgressDialog() {
        if (null == progressDialog) {
            progressDialog = NavigationUtil.getProgressDialog(getContext(), R.string.data_loading);
        }
        progressDialog.show();
    }

    /**
     * Only a dialog that is currently showing is dismissed, so calling this again, or before any
     * loading, does nothing.
     */
    private void dismissProgressDialog() {
        if(null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Reported on the root view as a short Snackbar.
     */
    private void showGetDataFailedMessage() {
        Snackbar.make(viewRoot, R.string.chapter_empty_message_loading, Snackbar.LENGTH_SHORT).show();
    }
}

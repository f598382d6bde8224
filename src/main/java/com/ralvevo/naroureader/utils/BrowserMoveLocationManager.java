/*
 * Decides whether the in-app browser may follow a link, and asks the user when the rules leave the
 * choice open. allowMoveSite returns its verdict at once, and for an undecided move it asks the
 * View to show a confirmation dialog. The dialog's answer comes back through the two click
 * handlers. They update the white list, the black list and the no-ask flags that later
 * allowMoveSite calls read. Only a positive answer carries out the held-back move, through the
 * View.
 */
package com.ralvevo.naroureader.utils;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.dialogs.ConfirmMoveSiteDialog;
import com.ralvevo.naroureader.settings.GS;

import java.util.HashSet;

/**
 * Manage move location in Web browser
 */
public class BrowserMoveLocationManager {
    private static final String TAG = "LocationManager";

    /**
     * Callbacks the manager drives: a confirmed move opens with loadUrl or createWindow, or goes
     * to another app through throwIntent.
     */
    public interface View {
        void loadUrl(String url);

        void throwIntent(Intent intent);

        void createWindow(String url);

        void showConfirmMoveSiteDialog(String url, boolean createNewWindow);
    }

    private final View mView;
    /**
     * Hosts approved or refused with the ForThisSite option, matched by exact host string and kept
     * for this instance's lifetime.
     */
    private final HashSet<String> mWhiteList;
    private final HashSet<String> mBlackList;
    private final String mDomainNarou;

    /**
     * When true, moves that no earlier rule settles are answered without a dialog, using
     * mCreateNewWindowDefaultAllow as the answer.
     */
    private boolean mDoNotConfirmForThisSession;
    private boolean mCreateNewWindowDefaultAllow;

    public BrowserMoveLocationManager(@NonNull View view) {
        mView = view;
        mWhiteList = new HashSet<>();
        mBlackList = new HashSet<>();
        mDomainNarou = RootModule.getContext().getString(R.string.domain_narou);

        // If settings turn confirmation off, the session starts in no-ask mode with moves allowed.
        mDoNotConfirmForThisSession = !GS.gs().isBrowserNeedConfirmMoveSite();
        mCreateNewWindowDefaultAllow = mDoNotConfirmForThisSession;
    }

    public boolean allowMoveSite(String currentUrl, String url, boolean newWindow) {
        return allowMoveSite(currentUrl, Uri.parse(url), newWindow);
    }

    public boolean allowMoveSite(String currentUrl, Uri uri, boolean newWindow) {
        boolean allow = false;
        boolean showConfirm = true;

        // Checks run in order and the first match wins. Non-http schemes are allowed. A missing
        // host is refused. The fixed domain (a suffix match, so subdomains pass) or a whitelisted
        // host is allowed. A blacklisted host is refused. Last comes the no-ask default.
        if (!CommonUtil.isHttpScheme(uri)) {
            allow = true;
            showConfirm = false;
        } else if (null == uri.getHost()) {
            showConfirm = false;
        } else if (uri.getHost().endsWith(mDomainNarou)
                || mWhiteList.contains(uri.getHost())) {
            // 規定の文書への移動の場合
            allow = true;
            showConfirm = false;
        } else if (mBlackList.contains(uri.getHost())) {
            allow = false;
            showConfirm = false;
        } else if (mDoNotConfirmForThisSession) {
            allow = mCreateNewWindowDefaultAllow;
            showConfirm = false;
        } else {
            // The dialog is reached only on a move from a page on the fixed domain to an outside
            // host. That case returns false now and leaves the move to the dialog's answer. A null
            // or host-less current URL counts as outside and is allowed.
            if (null == currentUrl) {
                allow = true;
                showConfirm = false;
            } else if (null == Uri.parse(currentUrl).getHost()) {
                allow = true;
                showConfirm = false;
            } else if (!Uri.parse(currentUrl).getHost().endsWith(mDomainNarou)) {
                allow = true;
                showConfirm = false;
            }
        }

        if (showConfirm) {
            mView.showConfirmMoveSiteDialog(uri.toString(), newWindow);
        }

        return allow;
    }

    /**
     * Stores the chosen option, then performs the move that allowMoveSite held back. ForAllSite
     * switches to no-ask mode with moves allowed, and ForThisSite whitelists the host.
     */
    public void onConfirmMoveSiteDialogPositiveClick(String url, boolean newWindow, ConfirmMoveSiteDialog.ApplyOption option) {
        final Uri uri = Uri.parse(url);
        switch (option) {
            case ConfirmEveryTime:
                mCreateNewWindowDefaultAllow = false;
                mDoNotConfirmForThisSession = false;
                break;

            case ForThisSite:
                mDoNotConfirmForThisSession = false;
                mCreateNewWindowDefaultAllow = false;
                mWhiteList.add(uri.getHost());
                break;

            case ForAllSite:
                mDoNotConfirmForThisSession = true;
                mCreateNewWindowDefaultAllow = true;
                break;
        }

        // A URL another app can handle goes out as an intent. Any other URL opens in a new window
        // or the current one, as first requested.
        Intent intent = CommonUtil.createIntentFromUri(uri);
        if (null != intent) {
            mView.throwIntent(intent);
        } else {
            if (newWindow) {
                mView.createWindow(url);
            } else {
                mView.loadUrl(url);
            }
        }
    }

    /**
     * Never performs the move. ForThisSite blacklists the host. ForAllSite enters no-ask mode with
     * moves refused, so later outside links fail without a prompt.
     */
    public void onConfirmMoveSiteDialogNegativeClick(String url, ConfirmMoveSiteDialog.ApplyOption option) {
        switch (option) {
            case ConfirmEveryTime:
                mCreateNewWindowDefaultAllow = false;
                mDoNotConfirmForThisSession = false;
                break;

            case ForThisSite:
                mDoNotConfirmForThisSession = false;
                mCreateNewWindowDefaultAllow = false;
                mBlackList.add(Uri.parse(url).getHost());
                break;

            case ForAllSite:
                mDoNotConfirmForThisSession = true;
                mCreateNewWindowDefaultAllow = false;
                break;
        }
    }
}

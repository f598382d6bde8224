/*
 * Gives the reader's activities and fragments one set of navigation helpers: launching screens,
 * swapping fragments, opening the import viewer or an external browser, closing the drawer,
 * refreshing the options menu and registering back-press callbacks. Each instance is bound to
 * either an activity or a fragment through weak references, and getActivity resolves the host
 * lazily, caching a fragment's activity once it is attached. Static overloads take an explicit
 * Context or activity. Most paths return silently when no host is available.
 */
package com.ralvevo.naroureader.delegates;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.ralvevo.naroureader.LifecycleManagedBackPressedCallback;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.activities.ChapterListActivity;
import com.ralvevo.naroureader.activities.ImportViewerActivity;
import com.ralvevo.naroureader.activities.IndexPageActivity;
import com.ralvevo.naroureader.activities.NovelListActivity;
import com.ralvevo.naroureader.activities.RankingActivity;
import com.ralvevo.naroureader.activities.ReaderActivityBase;
import com.ralvevo.naroureader.activities.SearchNovelActivity;
import com.ralvevo.naroureader.activities.SuggestNovelActivity;
import com.ralvevo.naroureader.activities.ViewerActivity;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.fragments.ImportNovelFragment;
import com.ralvevo.naroureader.utils.MessageUtils;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.viewmodel.ViewerActivityState;

import java.lang.ref.WeakReference;

public class ReaderActivityDelegate {

    /**
     * Not final, because getActivity replaces it with the fragment's activity once one is found.
     */
    private WeakReference<FragmentActivity> mActivityRef;
    private final WeakReference<Fragment> mFragmentRef;
    /**
     * Fixed by the constructor; toNovelList uses it to choose how the launch is made.
     */
    private final boolean mIsActivity;

    public ReaderActivityDelegate(FragmentActivity activity) {
        mActivityRef = new WeakReference<>(activity);
        // Holds null, so getActivity never falls back to a fragment for an activity-bound
        // instance.
        mFragmentRef = new WeakReference<>(null);
        mIsActivity = true;
    }

    public ReaderActivityDelegate(Fragment fragment) {
        // Starts empty; the first getActivity call that finds the fragment attached fills it.
        mActivityRef = new WeakReference<>(null);
        mFragmentRef = new WeakReference<>(fragment);
        mIsActivity = false;
    }

    public boolean isTablet() {
        return RootModule.isTablet();
    }

    public void startActivity(Intent intent) {
        // Passes null when the host is gone, which the static overload turns into a no-op.
        startActivity(getActivity(), intent);
    }

    public static void startActivity(Context context, Intent intent) {
        if (context == null) return;
        NavigationUtil.startActivity(context, intent);
    }

    public void startActivity(Class<? extends ReaderActivityBase> cls) {
        // Built from RootModule's context, not the host, so the intent can be created even when
        // the host is gone; launching it still needs a live host.
        Intent intent = new Intent(RootModule.getContext(), cls);

        if (NovelListActivity.class.equals(cls)) {
            // 小説一覧より上に積まれたActivityを破棄する
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        startActivity(getActivity(), intent);
    }

    public static void finishActivity(Activity activity) {
        if (activity == null) return;
        activity.finish();
    }

    public void moveFragment(Class<? extends Fragment> cls, Bundle bundle, int containerViewId, boolean addBackStack) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        NavigationUtil.moveFragment(
                activity,
                cls,
                bundle,
                containerViewId,
                addBackStack
        );
    }

    public void moveFragment(Class<? extends Fragment> cls, Bundle bundle, boolean addBackStack) {
        // Uses R.id.fragmentContainer, so the host layout must contain a view with that id.
        moveFragment(cls, bundle, R.id.fragmentContainer, addBackStack);
    }

    /**
     * 小説一覧へ遷移する NovelListActivity
     */
    public void toNovelList() {
        // An activity-bound delegate launches through NavigationUtil; a fragment-bound one calls
        // startActivity directly on the fragment's current activity.
        if (mIsActivity) {
            startActivity(NovelListActivity.provideIntent());
        } else {
            Context context = getActivity();
            if (context == null) return;
            context.startActivity(NovelListActivity.provideIntent());
        }
    }
    /**
     * 章一覧へ遷移する
     * アーカイブを使う場合はChapterListActivityへ。それ以外はIndexPageActivityへ。
     */
    public void toChapterList(ListBean listBean, int scrollY) {
        Intent intent;

        // The archive path passes only the ncode and a fixed 7; scrollY is used only on the
        // IndexPageActivity path.
        if (listBean.useArchive()) {
            intent = ChapterListActivity.provideIntent(listBean.getNcode(), 7);

        } else {
            intent = IndexPageActivity.provideIntent(getActivity(), listBean, scrollY);
        }

        startActivity(intent);
    }

    /**
     * WebViewを開く
     */
    public void toWebView(ViewerActivityState state) {
        startActivity(ViewerActivity.provideIntent(getActivity(), state));
    }

    /**
     * ランキング画面へ
     */
    public void toRanking() {
        startActivity(RankingActivity.class);
    }

    /**
     * キーワード検索画面へ
     */
    public void toSearch() {
        startActivity(SearchNovelActivity.provideIntent());
    }

    /**
     * おすすめ小説画面へ
     */
    public void toSuggestNovel() {
        // Both this and toWatchList open SuggestNovelActivity; only the argument Bundle from
        // ImportNovelFragment differs.
        startActivity(SuggestNovelActivity.provideIntent(ImportNovelFragment.newArgumentsForSuggest()));
    }

    /**
     * 読みたい小説リスト
     */
    public void toWatchList() {
        startActivity(SuggestNovelActivity.provideIntent(ImportNovelFragment.newArgumentsForWatchList()));
    }

    /**
     * インポート用のビューアを開く
     */
    public void toWebViewForImport(String url) {
        toWebViewForImport(getActivity(), url);
    }

    /**
     * URLチェックをOptionで開く
     */
    public void toWebViewForImport(String url, boolean urlCheck, boolean noCheckWhitelist) {
        toWebViewForImport(getActivity(), url, urlCheck, noCheckWhitelist, false);
    }

    /**
     * インポート用のビューアを開く
     */
    public static void toWebViewForImport(Context context, String url) {
        // Defaults: URL check on, whitelist check on because noCheckWhitelist is false, and
        // full-text search off.
        toWebViewForImport(context, url, true, false, false);
    }

    /**
     * オプションを指定してインポート用のビューアを開く
     */
    public static void toWebViewForImport(Context context, String url, boolean isUrlCheck, boolean noCheckWhitelist, boolean isFullTextSearch) {
        if (context == null) return;
        // A null or empty URL starts nothing.
        if (TextUtils.isEmpty(url)) return;
        //インポート用の小説リーダーを開く。
        startActivity(context, ImportViewerActivity.provideIntent(url, isUrlCheck, noCheckWhitelist, isFullTextSearch));
    }

    /**
     * 全文検索を開く
     */
    public void toFullTextSearch(String url) {
        // Full-text search reuses the import viewer with the URL check off and the full-text flag
        // on.
        toWebViewForImport(getActivity(), url, false, false, true);
    }

    /**
     * 外部ブラウザを開く
     */
    public void showInExternalBrowser(String url) {
        showInExternalBrowser(getActivity(), url);
    }

    /**
     * 外部ブラウザを開く
     */
    public static void showInExternalBrowser(Context context, String url) {
        // A null or empty URL returns before any intent is built.
        if (TextUtils.isEmpty(url)) return;

        Uri uri = Uri.parse(url);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // A null context returns inside startActivity without throwing, so no toast is shown in
        // that case.
        try {
            startActivity(context, intent);
        } catch (ActivityNotFoundException e) {
            //ACTION_VIEW に一致する Activity が無い場合
            MessageUtils.showToast(RootModule.getContext(), R.string.browser_not_found_message);
        }
    }

    /**
     * サイドメニューを閉じる
     */
    public void closeDrawer() {
        // Only hosts that extend ReaderActivityBase have a drawer to close; for others this does
        // nothing.
        ReaderActivityBase activityBase = getReaderActivityBase();
        if (activityBase == null) return;
        activityBase.closeDrawer();
    }

    /**
     * OptionsMenuの再描画
     */
    public void supportInvalidateOptionsMenu() {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.invalidateOptionsMenu();
    }

    public void finish() {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.finish();
    }

    public void addBackPressedCallback(LifecycleOwner lifecycleOwner, OnBackPressedCallback callback) {
        addBackPressedCallback(getActivity(), lifecycleOwner, callback);
    }

    public static void addBackPressedCallback(FragmentActivity activity, LifecycleOwner lifecycleOwner, OnBackPressedCallback callback) {
        if (activity == null) return;

        // A LifecycleManagedBackPressedCallback registers itself through attach with the
        // dispatcher and owner; any other callback is added directly, and the dispatcher removes
        // it when the owner is destroyed.
        if (callback instanceof LifecycleManagedBackPressedCallback) {
            ((LifecycleManagedBackPressedCallback) callback).attach(activity.getOnBackPressedDispatcher(), lifecycleOwner);
        } else {
            activity.getOnBackPressedDispatcher().addCallback(lifecycleOwner, callback);
        }
    }

    /**
     * Returns the stored activity while it is alive; otherwise asks the fragment, which has none
     * before attach or after detach, and caches a non-null result. Returns null when neither is
     * available.
     */
    public FragmentActivity getActivity() {
        FragmentActivity activity = mActivityRef.get();
        if (activity != null) return activity;

        Fragment fragment = mFragmentRef.get();
        if (fragment == null) return null;

        activity = fragment.getActivity();
        if (activity != null) {
            mActivityRef = new WeakReference<>(activity);
        }
        return activity;
    }

    public ReaderActivityBase getReaderActivityBase() {
        FragmentActivity activity = getActivity();
        // Null for hosts that do not extend ReaderActivityBase, so callers must check before use.
        return activity instanceof ReaderActivityBase ? ((ReaderActivityBase)activity) : null;
    }

}

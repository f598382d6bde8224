/*
 * Tracks whether changed settings require the app or the current settings activity to restart. On
 * creation it restores a snapshot of theme, color, layout and age-verification settings, from
 * saved state or from the launching intent's extra, or takes a fresh one from current settings,
 * then applies the theme. Changing a key in the immediate-restart list stores the snapshot in the
 * intent and relaunches the activity with it, so pre-change values survive the restart. On finish,
 * any difference between the snapshot and current settings relaunches the novel list unless this
 * instance already restarted.
 */
package com.ralvevo.naroureader.delegates;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.activities.NovelListActivity;
import com.ralvevo.naroureader.services.AutoBackupWorker;
import com.ralvevo.naroureader.settings.Colors;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.utils.SerializeUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class PreferenceActivityDelegate {
    /**
     * Used both as the Bundle key for the serialized snapshot and as the intent extra key for the
     * Bundle that holds it.
     */
    private static final String KEY_STATE_HOLDER = "KEY_BASE_STATE_HOLDER";

    private Activity mActivity;
    /**
     * Settings as they were when the screen first opened; needRestartApp compares it with current
     * settings.
     */
    private StateHolder mState;

    /**
     * Set only when the activity implements Callback; it is told about a restart before the
     * activity is relaunched.
     */
    private Callback mCallback;

    /**
     * 設定値の変更が即時適用されるキーのリスト。<br />
     * 指定の設定値を変更した際に、Activityは再起動する。
     */
    private final List<String> mKeyNeedRestartImmediately;

    /**
     * すでに再起動しているか
     */
    private boolean mRestartFlg;

    public PreferenceActivityDelegate (Activity activity) {
        // RootModule is initialized before RootModule.k is used below to build the key list.
        RootModule.init(activity);
        mActivity = activity;
        mKeyNeedRestartImmediately = Arrays.asList(
                RootModule.k(R.string.pref_key_general_theme),
                RootModule.k(R.string.pref_key_general_theme_light_color_primary),
                RootModule.k(R.string.pref_key_general_theme_dark_color_primary),
                RootModule.k(R.string.pref_key_general_theme_dark_color_accent),
                RootModule.k(R.string.pref_key_general_theme_light_color_accent),
                RootModule.k(R.string.pref_key_general_use_colored_navigation_bar),
                RootModule.k(R.string.pref_key_show_by_category),
                RootModule.k(R.string.pref_key_general_use_tablet_layout)
        );

        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        // A fresh creation reads the Bundle that onSharedPreferenceChanged put into the intent, so
        // a restarted activity keeps the snapshot from before the change; a first launch has no
        // such extra and falls back to current settings.
        restoreState(savedInstanceState == null ? mActivity.getIntent().getBundleExtra(KEY_STATE_HOLDER) : savedInstanceState);
        ThemeDelegate.applyTheme(mActivity);
    }

    public void onSaveInstanceState(Bundle outState) {
        saveState(outState);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        restoreState(savedInstanceState);
    }

    /**
     * Activityの終了時
     */
    public void onFinish() {
        // A restarted instance skips this, while the new instance, holding the carried-over
        // snapshot, can still trigger the relaunch when it finishes.
        if (!mRestartFlg && needRestartApp()) {
            // 設定変更後に、アプリを再起動
            startActivity(NovelListActivity.provideIntent());
        }
    }

    /**
     * 設定値の変更通知
     */
    public void onSharedPreferenceChanged(String key) {
        // 「テーマの色」設定変更の場合は、Activityをすぐに再起動
        if (mKeyNeedRestartImmediately.contains(key)) {
            // Keeps a later onFinish on this instance from also opening the novel list.
            mRestartFlg = true;

            Intent intent = mActivity.getIntent();

            Bundle b = new Bundle();
            // The snapshot still holds pre-change values, so the relaunched activity compares
            // against the settings from before the screen was opened.
            saveState(b);

            intent.putExtra(KEY_STATE_HOLDER, b);

            if (mCallback != null) {
                mCallback.onRestartActivity(intent);
            }

            restartActivity(mActivity, intent);
        } else if (key.equals(RootModule.k(R.string.pref_key_novel_data_auto_backup))) {
            if (GS.gs().isAutoBackupEnabled()) {
                AutoBackupWorker.kick(mActivity);
            } else {
                AutoBackupWorker.cancel(mActivity);
            }
        }
    }

    /**
     * 保存された状態を復元する
     */
    private void restoreState(Bundle savedInstanceState) {
        // A null Bundle yields null here, which leads to a fresh snapshot from the current
        // settings.
        mState = (StateHolder) restoreStateHolder(savedInstanceState);

        if (mState == null) {
            // 初期値を読込み
            GS gs = GS.gs();

            mState = new StateHolder();
            mState.theme = gs.getTheme();
            // Colors are read for the snapshot's own theme value, the same way needRestartApp
            // reads them later.
            mState.primaryColor = gs.getThemeColorPrimary(mState.theme);
            mState.accentColor = gs.getThemeColorAccent(mState.theme);
            mState.useColoredNavigationBar = gs.isUseColoredNavigationBar();
            mState.useTabletLayout = gs.isUseTabletLayout();
            mState.isOver18 = gs.isAgeVerificationOver18();
            mState.showNocturne = gs.isAgeVerificationShowNocturne();
            mState.showMoonlight = gs.isAgeVerificationShowMoonlight();
            mState.showMidnight = gs.isAgeVerificationShowMidnight();
        }
    }

    /**
     * 状態を保存する
     */
    private void saveState(Bundle outState) {
        byte[] state = SerializeUtil.toBytes(mState);
        // Stored as one byte array so the whole snapshot fits under a single Bundle key.
        outState.putByteArray(KEY_STATE_HOLDER, state);
    }

    /**
     * 状態を抜き出す
     */
    private Serializable restoreStateHolder(Bundle savedInstanceState) {
        return savedInstanceState == null ? null : SerializeUtil.fromBytes(savedInstanceState.getByteArray(KEY_STATE_HOLDER));
    }

    /**
     * アプリ再起動が必要かを確認
     */
    private boolean needRestartApp() {
        GS gs = GS.gs();

        // Any single differing field is enough; for example, turning on only the nocturne option
        // after opening the screen makes this true, and the novel list is relaunched on finish.
        // Colors are looked up for the snapshot's theme, so a theme change is caught by the first
        // comparison.
        return (mState.theme != gs.getTheme()) ||
                (mState.primaryColor != gs.getThemeColorPrimary(mState.theme)) ||
                (mState.accentColor != gs.getThemeColorAccent(mState.theme)) ||
                (mState.useColoredNavigationBar != gs.isUseColoredNavigationBar()) ||
                (mState.useTabletLayout != gs.isUseTabletLayout()) ||
                (mState.isOver18 != gs.isAgeVerificationOver18()) ||
                (mState.showNocturne != gs.isAgeVerificationShowNocturne()) ||
                (mState.showMoonlight != gs.isAgeVerificationShowMoonlight()) ||
                (mState.showMidnight != gs.isAgeVerificationShowMidnight());
    }

    private void startActivity(Intent intent) {
        NavigationUtil.startActivity(mActivity, intent);
    }

    /**
     * Activityを再起動する。
     */
    public static void restartActivity(Activity activity, Intent intent) {
        // Fade transitions are set both before and after finish, so the close and the new launch
        // both use a fade.
        activity.overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
        activity.finish();
        activity.overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
        NavigationUtil.startActivity(activity, intent);
    }

    /**
     * Values captured when the screen opened; restoreState fills every field when no saved
     * snapshot exists.
     */
    private static class StateHolder implements Serializable {
        //テーマ
        int theme;
        //ナビゲーションバーを色付けする
        boolean useColoredNavigationBar;
        //タブレットレイアウトを使用する
        boolean useTabletLayout;
        //年齢確認済み
        boolean isOver18;
        //ノクターンを表示する
        boolean showNocturne;
        //ムーンライトを表示する
        boolean showMoonlight;
        //ミッドナイトを表示する
        boolean showMidnight;
        //カラーテーマ（プライマリ）
        Colors.Theme primaryColor;
        //カラーテーマ（アクセント）
        Colors.Theme accentColor;
    }

    /**
     * The host receives the same Intent object that restartActivity launches next, so extras it
     * adds travel with the restart.
     */
    public interface Callback {
        void onRestartActivity(Intent intent);
    }
}

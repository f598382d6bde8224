/*
 * Runs the first-launch settings screen: it prepares app-wide state, shows a toolbar and an
 * InitialPreferenceFragment loaded from simple_pref, and opens the novel list when closed. The
 * fragment listens for preference changes while resumed and forwards each one to the activity,
 * which restarts itself when the theme key changes; mRestartFlg then stops finish from also
 * launching the novel list. On Android 13 and later the fragment requests notification permission
 * and wires a preference that opens the notification settings.
 */
package com.ralvevo.naroureader.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.compat.CompatUtil;
import com.ralvevo.naroureader.delegates.PreferenceActivityDelegate;
import com.ralvevo.naroureader.delegates.ThemeDelegate;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.utils.notification.NotificationHelper;

public class InitialPreferenceActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * 更新を伴うリスタートかどうか
     */
    private boolean mRestartFlg;

    public static Intent provideIntent() {
        Intent intent = new Intent(RootModule.getContext(), InitialPreferenceActivity.class);
        // NEW_TASK is required when an activity is started from a context that is not an activity.
        // CLEAR_TOP removes the activities above an existing instance of this screen in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // RootModule is initialised and the theme applied before super.onCreate and
        // setContentView, so the layout is inflated with the theme and later calls find RootModule
        // ready.
        RootModule.init(this);
        ThemeDelegate.applyTheme(this);
        super.onCreate(savedInstanceState);

        //noinspection ResultOfMethodCallIgnored
        GS.gs().getRootDir();

        setContentView(R.layout.activity_initial_preference);

        var toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.pref_simple);
        setSupportActionBar(toolbar);

        // 設定画面呼び出し
        var f = new InitialPreferenceFragment();
        // replace swaps out any fragment already in the container, so each run of onCreate leaves
        // exactly one settings fragment there.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, f).commit();

        // 閉じるボタン
        var button = findViewById(android.R.id.button1);
        button.setOnClickListener(v -> finish());
    }

    @Override
    public void finish() {
        super.finish();

        // A theme-change restart sets the flag first, so this launch is skipped; an ordinary close
        // goes on to the novel list.
        if (!mRestartFlg) {
            var intent = NovelListActivity.provideIntent();
            NavigationUtil.startActivity(this, intent);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // テーマの変更はリスタートする
        if (getString(R.string.pref_key_general_theme).equals(key)) {
            mRestartFlg = true;
            var intent = getIntent();
            PreferenceActivityDelegate.restartActivity(this, intent);
        }
    }

    /**
     * 初回起動用の設定フラグメント
     */
    public static class InitialPreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            FragmentActivity activity = getActivity();
            NotificationHelper.init(activity);

            // The launcher's result is ignored. The request is made only on API 33 and above,
            // where posting notifications needs a runtime permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                var launcher = CommonUtil.requestPermissionLauncher(activity, granted -> {
                    /* スタブ */
                });

                CompatUtil.requestPermissionPostNotification(activity, launcher);
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            if (getActivity() == null) {
                return;
            }

            addPreferencesFromResource(R.xml.simple_pref);
            setNotificationPermission(
                    findPreference(R.string.pref_key_general_grant_permission_notification)
            );
        }

        @Override
        public void onResume() {
            super.onResume();

            // Set up a listener whenever a key changes
            var p = getPreferenceScreen();
            //noinspection deprecation
            var s = p.getSharedPreferences();
            // Registration here is paired with removal in onPause, so changes are heard only while
            // the screen is resumed; a null preference store skips both steps.
            if (s != null) {
                s.registerOnSharedPreferenceChangeListener(this);
            }
        }

        @Override
        public void onPause() {
            // Unregister the listener
            var p = getPreferenceScreen();
            //noinspection deprecation
            var s = p.getSharedPreferences();
            if (s != null) {
                s.unregisterOnSharedPreferenceChangeListener(this);
            }
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            var activity = getActivity();
            // Forwarding happens only when the host activity implements the listener interface;
            // otherwise the change is dropped.
            if (activity instanceof SharedPreferences.OnSharedPreferenceChangeListener) {
                var listener = (SharedPreferences.OnSharedPreferenceChangeListener) activity;
                listener.onSharedPreferenceChanged(sharedPreferences, key);
            }
        }

        private Preference findPreference(int id) {
            return findPreference(getString(id));
        }

        private void hidePreference(Preference preference) {
            if (preference == null) {
                return;
            }

            preference.setVisible(false);
        }

        private void setNotificationPermission(Preference target) {
            if (target == null) {
                return;
            }

            // Below API 33 there is no notification permission to grant, so the entry is hidden
            // rather than wired.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                hidePreference(target);
                return;
            }

            target.setOnPreferenceClickListener(preference -> {
                var context = preference.getContext();

                CompatUtil.showNotificationSetting(context);

                // consumed event
                return true;
            });
        }
    }
}

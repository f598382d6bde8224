/*
 * Runs the app's settings screens. The activity picks a single-pane or tablet two-pane layout and
 * places a SettingPreferenceFragment that shows every settings section, a category index, or one
 * category, then swaps category fragments in whenever the view model raises a move event. The
 * fragment links preference clicks to view-model actions, confirmation dialogs and document-picker
 * launchers for backup, restore and data clearing, and passes shared-preference changes up to the
 * activity. The activity restarts itself, carrying the view model's state in the intent, when a
 * theme or layout key changes or the category switch is toggled. On finish it may open the novel
 * list.
 */
package com.ralvevo.naroureader.activities;

import static com.ralvevo.naroureader.RootModule.k;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.XmlRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.asynctasks.BackupAndRestoreTask;
import com.ralvevo.naroureader.compat.CompatUtil;
import com.ralvevo.naroureader.delegates.ThemeDelegate;
import com.ralvevo.naroureader.dialogs.CommonDialogFragment;
import com.ralvevo.naroureader.domain.usecases.GetNameByUriUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Then;
import com.ralvevo.naroureader.enums.MimeType;
import com.ralvevo.naroureader.enums.ServiceResult;
import com.ralvevo.naroureader.preferences.ColorSelectPreference;
import com.ralvevo.naroureader.preferences.ConfirmDialogPreference;
import com.ralvevo.naroureader.preferences.PreferenceDialogContainer;
import com.ralvevo.naroureader.preferences.SelectBackupDataDialogPreference;
import com.ralvevo.naroureader.services.AlarmWorker;
import com.ralvevo.naroureader.services.AutoBackupWorker;
import com.ralvevo.naroureader.services.FullBackupService;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.DateUtil;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.MessageUtils;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.viewmodel.GeneralPreferenceState;
import com.ralvevo.naroureader.viewmodel.GeneralPreferenceViewModel;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;
import com.ralvevo.naroureader.viewmodel.VMState;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Receives shared-preference changes passed on by SettingPreferenceFragment and turns some of them
 * into a restart of this activity or a change to the auto-backup schedule.
 */
public class GeneralPreferenceActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private GeneralPreferenceViewModel vm;
    /**
     * Keys whose change forces an immediate restart, so onCreate runs again and re-applies the
     * theme and layout choice.
     */
    private List<String> keyNeedRestartImmediately;
    /**
     * Set just before a self-restart so that finish() during the restart does not also open the
     * novel list.
     */
    private boolean restartFlg;
    /**
     * Container that receives category fragments. In the tablet layout the root fragment sits in
     * leftPanel while categories go here; in the single-pane layout both use this same container.
     */
    private int childContainerId;

    public GeneralPreferenceActivity() {
        super();
    }

    public static Intent newIntent(@NonNull Context context) {
        // Category filter 0 means no specific category was requested.
        return newIntent(context, 0);
    }

    /**
     * Packs a GeneralPreferenceState into the intent extras, the same form restartActivity uses to
     * carry the view model's state across a restart.
     */
    public static Intent newIntent(@NonNull Context context, @IdRes int categoryFilterId) {
        GS gs = GS.gs(context);
        GeneralPreferenceState state = new GeneralPreferenceState(categoryFilterId, gs);
        Intent intent = new Intent(context, GeneralPreferenceActivity.class);
        intent.putExtras(state.toBundle());
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Applied before super.onCreate so the chosen theme is already in effect when the layout
        // is inflated.
        ThemeDelegate.applyTheme(this);
        super.onCreate(savedInstanceState);
        vm = StatefulViewModelProvider.get(this, GeneralPreferenceViewModel.FACTORY);
        // An invalid view model stops setup here, before any layout, toolbar or fragment is
        // created.
        if (vm.isInvalid) {return;}

        keyNeedRestartImmediately = Arrays.asList(
                k(R.string.pref_key_general_theme),
                k(R.string.pref_key_general_theme_light_color_primary),
                k(R.string.pref_key_general_theme_dark_color_primary),
                k(R.string.pref_key_general_theme_dark_color_accent),
                k(R.string.pref_key_general_theme_light_color_accent),
                k(R.string.pref_key_general_use_colored_navigation_bar),
                k(R.string.pref_key_general_use_tablet_layout)
        );

        // Two panes are used only when both category mode and a tablet apply; otherwise one frame
        // layout holds the root and the category pages in turn.
        boolean showPreferenceByCategory = vm.isShowPreferenceByCategory();
        int layout, container;
        if (showPreferenceByCategory && RootModule.isTablet()) {
            layout = R.layout.activity_empty_tablet_layout;
            container = R.id.leftPanel;
        } else {
            layout = R.layout.activity_empty_frame_layout;
            container = R.id.fragmentContainer;
        }
        setContentView(layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.pref);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        childContainerId = R.id.fragmentContainer;

        // Fragments are added only on a fresh start; after recreation the fragment manager
        // restores the existing fragments and back stack, so adding them again would duplicate
        // them.
        if (savedInstanceState == null) {
            // Single-category mode shows that category directly, with no back-stack entry, and
            // returns before the move-event observer is registered, because no category index
            // exists to navigate from.
            if (vm.isSingleCategory()) {
                moveFragment(container, vm.category(), true);
                return;
            } else {
                // empty_xml makes the fragment stack every settings section on one page;
                // category_pref shows an index of categories instead.
                int xml = showPreferenceByCategory ? R.xml.category_pref : R.xml.empty_xml;
                moveFragment(container, xml, false);
                vm.requestInitCategory();
            }
        }

        // Each category chosen from the index is placed in the child container as a new fragment.
        Event.observe(vm.requestMoveCategoryEvent, this, (category) -> moveFragment(childContainerId, category, false));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.preference, menu);
        return true;
    }

    /**
     * The category switch is hidden in single-category mode; otherwise its check mark shows
     * whether the by-category mode is active.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem switchMenuItem = menu.findItem(R.id.action_switch);
        if (switchMenuItem != null) {
            if (vm.isSingleCategory()) {
                switchMenuItem.setVisible(false);
            } else {
                switchMenuItem.setChecked(vm.isShowPreferenceByCategory());
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.action_switch) {
            // isChecked still holds the old state, so its negation is the new mode; the restart
            // lets onCreate choose the matching layout.
            vm.showPreferenceByCategory(!item.isChecked());
            restartActivity();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // super.finish runs first; the novel list is then opened only when this is not a
        // self-restart and the view model reports that the app needs restarting.
        super.finish();
        if (restartFlg) {return;}
        if (vm.needRestartApp()) {
            startActivity(NovelListActivity.provideIntent());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A restart key ends handling here, so the auto-backup check below is skipped for it.
        if (keyNeedRestartImmediately.contains(key)) {
            restartActivity();
            return;
        }

        // Toggling auto-backup schedules or cancels the worker to match the newly saved setting.
        if (key.equals(k(R.string.pref_key_novel_data_auto_backup))) {
            if (GS.gs().isAutoBackupEnabled()) {
                AutoBackupWorker.kick(this);
            } else {
                AutoBackupWorker.cancel(this);
            }
        }
    }

    private void restartActivity() {
        restartFlg = true;
        Intent intent = new Intent(this, GeneralPreferenceActivity.class);
        intent.putExtras(vm.state().toBundle());
        // The new intent carries the current state, so the restarted activity keeps the same
        // category filter and display mode.
        NavigationUtil.restartActivity(this, intent);
    }

    /**
     * Builds a SettingPreferenceFragment for the given XML and places it in containerId.
     */
    private void moveFragment(@IdRes int containerId, @XmlRes int xml, boolean singlePaneCategory) {
        Fragment fragment = new SettingPreferenceFragment();
        Bundle args = new GeneralPreferenceState(xml).toBundle();
        fragment.setArguments(args);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Root pages (all sections or the index) and single-category pages replace the container
        // without a back-stack entry.
        boolean isRoot = R.xml.empty_xml == xml || R.xml.category_pref == xml;

        // A category page first pops any previous category entry, so the back stack holds at most
        // one. Example: open Basic, then Viewer; Basic is popped, Viewer is pushed, and Back
        // returns straight to the index.
        if ( ! (singlePaneCategory || isRoot)) {
            Fragment currentFragment = fm.findFragmentById(childContainerId);
            if (currentFragment != null) {
                fm.popBackStack();
            }
            // The back-stack entry is named after the XML resource id.
            transaction.addToBackStack(String.valueOf(xml));
        }

        transaction.replace(containerId, fragment);

        transaction.commit();
    }

    /**
     * Preference page built from the XML id in its arguments. It binds buttons to actions and
     * watches preference changes while it is resumed.
     */
    public static class SettingPreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        private static final String TAG = "SettingPreferenceFragment";

        private static final String KEY_ITEMS = "KEY_ITEMS";
        private static final String KEY_ITEM = "KEY_ITEM";

        /**
         * Request codes passed to FullBackupService to tell full backup, full restore and data
         * clearing apart.
         */
        private static final int REQ_FULL_BACKUP = 10300;
        private static final int REQ_FULL_RESTORE = 10400;
        private static final int REQ_DATA_CLEAR = 10500;

        /**
         * True only for pages that show actual settings, not the category index; it controls
         * listener registration in onResume and onPause.
         */
        private boolean isNeedObserveChange;
        /**
         * Obtained with the activity as owner through the same call the activity uses, so category
         * clicks reach the activity's move event.
         */
        private GeneralPreferenceViewModel pvm;

        /**
         * Created in setupLauncher during onViewCreated; the click handlers below assume they are
         * already set.
         */
        private ActivityResultLauncher mBackupDirLauncher;
        private ActivityResultLauncher mSelectBackupFileLauncher;
        private ActivityResultLauncher mFullBackupLauncher;
        private ActivityResultLauncher mFullRestoreLauncher;

        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
            FragmentActivity activity = getActivity();
            // Without a host activity, or without a state in the arguments, the page is left
            // empty.
            if (activity == null) {return;}

            pvm = StatefulViewModelProvider.get(activity, GeneralPreferenceViewModel.FACTORY);

            Bundle args = getArguments();
            GeneralPreferenceState state = (GeneralPreferenceState) VMState.fromBundle(args);
            if (state == null) {return;}

            @XmlRes int xml = state.category;

            // The all-in-one page adds each section XML in turn, so the order here is the order on
            // screen.
            if (R.xml.empty_xml == xml) {

                addPreferencesFromResource(R.xml.general_pref_basic);
                addPreferencesFromResource(R.xml.general_pref_viewer);
                addPreferencesFromResource(R.xml.general_pref_age_verification);
                addPreferencesFromResource(R.xml.general_pref_browser);
                addPreferencesFromResource(R.xml.general_pref_novel_data);
                addPreferencesFromResource(R.xml.general_pref_other);
                isNeedObserveChange = true;

            } else if (R.xml.category_pref == xml) {

                // Index page: each category entry only tells the view model which XML to open, and
                // the activity reacts to the resulting move event.
                addPreferencesFromResource(R.xml.category_pref);
                setCategoryClickListener(R.string.pref_category_basic, R.xml.general_pref_basic);
                setCategoryClickListener(R.string.pref_category_viewer, R.xml.general_pref_viewer);
                setCategoryClickListener(R.string.pref_category_age_verification, R.xml.general_pref_age_verification);
                setCategoryClickListener(R.string.pref_category_browser, R.xml.general_pref_browser);
                setCategoryClickListener(R.string.pref_category_novel_data, R.xml.general_pref_novel_data);
                setCategoryClickListener(R.string.pref_category_other, R.xml.general_pref_other);

            } else {

                addPreferencesFromResource(xml);
                isNeedObserveChange = true;
            }

            // This wiring runs for every page. Keys absent from the current page are skipped,
            // because the helpers below ignore null or mismatched preferences.
            setConfirmDialogOnCloseCallback(R.string.pref_key_button_reset_contoroler_position, () -> {
                pvm.resetViewerControlPadPosition();
                MessageUtils.showToast(
                        activity,
                        R.string.pref_viewer_reset_controler_position_success
                );
            });

            // Resets the viewer brightness to the integer default resource, then confirms with a
            // toast.
            setConfirmDialogOnCloseCallback(R.string.pref_key_button_reset_viewer_brightness, () -> {
                pvm.viewerCustomBrightness(
                        activity.getResources().getInteger(R.integer.pref_viewer_custom_brightness_default)
                );
                MessageUtils.showToast(
                        activity,
                        R.string.pref_viewer_reset_viewer_brightness_success
                );
            });

            // The positive button backs up to the view model's default file; the neutral button
            // lets the user pick a destination document instead.
            setConfirmDialogOnCloseCallback(R.string.pref_key_button_novel_data_backup, new ConfirmDialogPreference.Callback() {
                @Override
                public void onPositiveClose() {
                    File backupFile = pvm.databaseBackupFile();
                    // Backup is given this fragment and a file URI, and the null last argument
                    // means no completion callback is passed.
                    BackupAndRestoreTask.backup(SettingPreferenceFragment.this, Uri.fromFile(backupFile), null);
                }

                @Override
                public void onNeutralClose() {
                    onBackupAsClicked();
                }
            });

            setupListenerGrantPermissionNotification(findPreference(k(R.string.pref_key_general_grant_permission_notification)));
            setupListenerRestoreNovelData(findPreference(k(R.string.pref_key_button_novel_data_restore)));

            // Full backup and full restore open document pickers; the actual work starts from the
            // launcher results.
            setConfirmDialogOnCloseCallback(R.string.pref_key_button_novel_data_full_backup,this::onFullBackupClicked);
            setConfirmDialogOnCloseCallback(R.string.pref_key_button_novel_data_full_restore,this::onFullRestoreClicked);

            setupListenerClearNovelData(findPreference(k(R.string.pref_key_button_novel_data_clear)));

            setConfirmDialogOnCloseCallback(R.string.pref_key_button_clear_browser_cache, () -> {
                pvm.clearWebViewCache();
                MessageUtils.showToast(
                        activity,
                        R.string.pref_browser_clear_browser_cache_success
                );
            });

            setConfirmDialogOnCloseCallback(R.string.pref_key_button_clear_browser_form, () -> {
                pvm.clearWebViewFormData();
                MessageUtils.showToast(
                        activity,
                        R.string.pref_browser_clear_browser_form_success
                );
            });

            setConfirmDialogOnCloseCallback(R.string.pref_key_button_clear_browser_cookie, () -> {
                pvm.clearWebViewCookie();
                MessageUtils.showToast(
                        activity,
                        R.string.pref_browser_clear_browser_cookie_success
                );
            });

            setupListenerLicence(findPreference(k(R.string.pref_key_license)));

            setupListenerAppVersion(findPreference(k(R.string.pref_key_general_app_version)));
        }

        private void setupListenerClearNovelData(Preference preference) {
            if (preference == null) {return;}

            // Lists the available data directories by absolute path and skips null entries. A null
            // array ends the click silently, while an empty list shows an error dialog instead of
            // the choice list.
            preference.setOnPreferenceClickListener((p) -> {
                File[] files = pvm.availableDirs();
                if (files == null) {return true;}

                List<String> items = new ArrayList<>(files.length);
                for (File file : files) {
                    if (file == null) {continue;}
                    String item = file.getAbsolutePath();
                    items.add(item);
                }

                if (items.isEmpty()) {
                    // The error dialog's request code is its own message id, which the result
                    // listener does not handle, so closing it triggers nothing.
                    new CommonDialogFragment.Builder(this)
                            .title(R.string.confirmation)
                            .requestCode(R.string.novel_data_list_up_error_message)
                            .message(R.string.novel_data_list_up_error_message)
                            .negative(R.string.close)
                            .show();
                    return true;
                }

                String[] _items = new String[items.size()];
                items.toArray(_items);

                Bundle params = new Bundle();
                // The paths also go into params so the result listener can map the chosen index
                // back to a path after the dialog returns.
                params.putStringArray(KEY_ITEMS, _items);
                new CommonDialogFragment.Builder(this)
                        .title(R.string.pref_novel_data_clear)
                        .requestCode(R.string.pref_novel_data_clear_summary)
                        .items(_items)
                        .params(params)
                        .negative(R.string.cancel)
                        .show();

                return true;
            });
        }

        private void setupListenerLicence(Preference preference) {
            if (preference == null) {return;}

            preference.setOnPreferenceClickListener((p) -> {
                Context context = p.getContext();
                Intent intent = new Intent(context, OssLicensesMenuActivity.class);
                startActivity(intent);
                return true;
            });
        }

        private void setupListenerAppVersion(Preference preference) {
            if (preference == null) {return;}

            // A fixed literal is shown as the version summary.
            String versionName = "1.36.9";

            preference.setSummary(versionName);
        }

        private void setupListenerGrantPermissionNotification(Preference preference) {
            if (preference == null) {return;}

            // The notification-permission entry appears only on Android 13 (API 33) and later,
            // where that runtime permission exists; below that it is hidden.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                preference.setVisible(false);
            } else {
                preference.setOnPreferenceClickListener((p) -> {
                    Context context = p.getContext();
                    CompatUtil.showNotificationSetting(context);
                    return true;
                });
            }
        }

        private void setupListenerRestoreNovelData(Preference preference) {
            if (preference == null) {return;}
            // Only the custom backup-selection preference offers the restore callbacks.
            if ( ! (preference instanceof SelectBackupDataDialogPreference)) {return;}

            SelectBackupDataDialogPreference customPreference = (SelectBackupDataDialogPreference) preference;

            customPreference.setOnPositiveCloseCallback(new SelectBackupDataDialogPreference.Callback() {
                @Override
                public void onPositiveClose(File zipFile) {
                    // Restores from the chosen zip file and opens the novel list only when the
                    // task reports Success.
                    BackupAndRestoreTask.restore(SettingPreferenceFragment.this, Uri.fromFile(zipFile), (status) -> {
                        if (ServiceResult.Success == status) {
                            startActivity(NovelListActivity.provideIntent());
                        }
                    });
                }

                @Override
                public void onNeutralClose() {
                    // Neutral button: pick a backup file with the system content picker instead.
                    onSelectBackupFileClicked();
                }
            });
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Launchers must be registered before the fragment is started, and onViewCreated comes
            // before onStart; the dialog result listener is set up at the same point.
            setupLauncher();
            setupResultListener();
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is registered only while resumed and removed in onPause, so changes
            // made while the page is paused are not seen.
            if (isNeedObserveChange) {
                SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
                if (sp != null) {
                    sp.registerOnSharedPreferenceChangeListener(this);
                }
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (isNeedObserveChange) {
                SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
                if (sp != null) {
                    sp.unregisterOnSharedPreferenceChangeListener(this);
                }
            }
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            FragmentManager fm = getParentFragmentManager();
            // An open dialog under TAG blocks a second one, for example on a quick double tap.
            if (fm.findFragmentByTag(TAG) != null) {return;}

            // Custom dialog preferences supply their own dialog fragment keyed by the preference
            // key; all others get the library's default dialog.
            if (preference instanceof PreferenceDialogContainer) {
                DialogFragment dialogFragment = ((PreferenceDialogContainer) preference).newInstance(preference.getKey());
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(fm, TAG);
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Passing the change to the activity first lets restart keys restart it before this
            // page handles its own keys.
            FragmentActivity activity = getActivity();
            if (activity instanceof SharedPreferences.OnSharedPreferenceChangeListener) {
                SharedPreferences.OnSharedPreferenceChangeListener listener
                        = (SharedPreferences.OnSharedPreferenceChangeListener) activity;
                listener.onSharedPreferenceChanged(sharedPreferences, key);
            }

            // Any change to how or how often updates are checked, or to the Wi-Fi-only option,
            // reschedules the alarm worker.
            if (k(R.string.pref_key_general_how_to_check_update).equals(key)) {
                AlarmWorker.kick(getContext());
            } else if (k(R.string.pref_key_general_check_update_interval).equals(key)) {
                AlarmWorker.kick(getContext());
            } else if (k(R.string.pref_key_general_check_update_only_wifi).equals(key)) {
                AlarmWorker.kick(getContext());
            } else if (k(R.string.pref_key_viewer_bg_light_color).equals(key)) {
                setCustomColorPreference(R.string.pref_key_viewer_bg_light_color);
            } else if (k(R.string.pref_key_viewer_bg_dark_color).equals(key)) {
                setCustomColorPreference(R.string.pref_key_viewer_bg_dark_color);
            } else if (k(R.string.pref_key_viewer_text_light_color).equals(key)) {
                setCustomColorPreference(R.string.pref_key_viewer_text_light_color);
            } else if (k(R.string.pref_key_viewer_text_dark_color).equals(key)) {
                setCustomColorPreference(R.string.pref_key_viewer_text_dark_color);
            }

        }

        /**
         * Preferences that are missing or of another type are ignored, so the same call is safe on
         * every page.
         */
        private void setConfirmDialogOnCloseCallback(@StringRes int prefKeyId, ConfirmDialogPreference.Callback action) {
            Preference preference = findPreference(k(prefKeyId));
            if (preference instanceof ConfirmDialogPreference) {
                ((ConfirmDialogPreference) preference).setOnPositiveCloseCallback(action);
            }
        }

        /**
         * Chooses the light or dark pair from the key, then copies the changed value into the
         * other preview. Example: a new dark background colour becomes the background of the dark
         * text preview, and a new light text colour becomes the text of the light background
         * preview.
         */
        private void setCustomColorPreference(@StringRes int prefKeyId) {
            ColorSelectPreference bgCSP;
            ColorSelectPreference textCSP;

            if (R.string.pref_key_viewer_text_light_color == prefKeyId || R.string.pref_key_viewer_bg_light_color == prefKeyId) {
                bgCSP = findPreference(k(R.string.pref_key_viewer_bg_light_color));
                textCSP = findPreference(k(R.string.pref_key_viewer_text_light_color));
            } else {
                bgCSP = findPreference(k(R.string.pref_key_viewer_bg_dark_color));
                textCSP = findPreference(k(R.string.pref_key_viewer_text_dark_color));
            }

            // On pages without both previews there is nothing to sync.
            if (bgCSP == null || textCSP == null) {return;}

            if (R.string.pref_key_viewer_bg_light_color == prefKeyId || R.string.pref_key_viewer_bg_dark_color == prefKeyId) {
                String bgColor = bgCSP.getValue().value;
                textCSP.setBackgroundColor(bgColor);
            } else if (R.string.pref_key_viewer_text_light_color == prefKeyId || R.string.pref_key_viewer_text_dark_color == prefKeyId){
                String textColor = textCSP.getValue().value;
                bgCSP.setTextColor(textColor);
            }
        }

        private void setCategoryClickListener(@StringRes int prefKeyId, @XmlRes int xml) {
            Preference preference = findPreference(k(prefKeyId));
            if (preference == null) {return;}

            // The listener returns true so the preference's default click handling does not run as
            // well.
            preference.setOnPreferenceClickListener((viewPref) -> {
                pvm.onCategoryClick(xml);
                return true;
            });
        }

        /* ******************************************************************************
                                       Backup / Restore
         ****************************************************************************** */
        private void resolveUri(Uri uri, Then<String> then) {
            // Finds the document's name for the URI, tied to this fragment and run once; callers
            // treat a null name as failure.
            GetNameByUriUseCase.with(uri)
                    .on(this)
                    .then(then)
                    .once();
        }

        /**
         * The title and request code share one string id, and the URI travels in params, so the
         * result listener can branch on the id and recover the URI.
         */
        private void showConfirmDialog(Uri uri, int requestCode, String message) {
            Bundle params = new Bundle();
            putUri(params, uri);
            new CommonDialogFragment.Builder(this)
                    .title(requestCode)
                    .message(message)
                    .requestCode(requestCode)
                    .params(params)
                    .positive(R.string.ok)
                    .negative(R.string.cancel)
                    .show();
        }

        private void onBackupAsClicked() {
            // Suggested name for the user-chosen backup document.
            String name = "reader.bak";
            mBackupDirLauncher.launch(name);
        }

        private void onSelectBackupFileClicked() {
            mSelectBackupFileLauncher.launch(MimeType.Any.value);
        }

        private void onFullBackupClicked() {
            final String extension = ".zip";
            String basename = getString(R.string.base_name);
            // The file name is the base name plus a timestamp and .zip, so repeated full backups
            // get distinct suggested names.
            String date = DateUtil.getDateString("yyyyMMddkkmmss", DateUtil.getNow());
            String name = basename + date + extension;
            mFullBackupLauncher.launch(name);
        }

        private void onFullRestoreClicked() {
            mFullRestoreLauncher.launch(MimeType.ApplicationZip.value);
        }

        private void putUri(Bundle params, Uri uri) {
            // Stored as a string and parsed back by getUri, which returns null when params or the
            // entry is missing.
            params.putString(KEY_ITEM, uri.toString());
        }

        private Uri getUri(Bundle params) {
            String uriStr = params != null ? params.getString(KEY_ITEM) : null;
            return uriStr != null ? Uri.parse(uriStr) : null;
        }

        private void setupLauncher() {
            Context context = requireContext();

            // Each launcher receives a null URI when the user cancels the picker, and then does
            // nothing.
            mBackupDirLauncher = registerForActivityResult(
                new ActivityResultContracts.CreateDocument(MimeType.Any.value),
                (Uri uri) -> {
                    if (uri == null) {return;}
                    BackupAndRestoreTask.backup(this, uri, null);
                }
            );

            // Selecting a backup file does not restore at once: the name is looked up and a
            // restore confirmation is shown; restoring happens in the result listener.
            mSelectBackupFileLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                (Uri uri) -> {
                    if (uri == null) {return;}
                    resolveUri(uri, (name) -> {
                        if (name == null) {
                            MessageUtils.showToast(
                                context,
                                R.string.restore_failed
                            );
                            return;
                        }
                        showConfirmDialog(uri, R.string.restore, getString(R.string.full_restore_confirm_message, name));
                    });
                }
            );

            // Full backup writes into the created zip document through FullBackupService with
            // REQ_FULL_BACKUP.
            mFullBackupLauncher = registerForActivityResult(
                new ActivityResultContracts.CreateDocument(MimeType.ApplicationZip.value),
                (Uri uri) -> {
                    if (uri == null) {return;}
                    FullBackupService.kick(context, uri, REQ_FULL_BACKUP);
                }
            );

            // Full restore follows the same path as backup selection but confirms under the
            // full_restore request code.
            mFullRestoreLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                (Uri uri) -> {
                   if (uri == null) {return;}
                   resolveUri(uri, (name) -> {
                       if (name == null) {
                           MessageUtils.showToast(
                                   context,
                                   R.string.full_restore_failed
                           );
                           return;
                       }
                       showConfirmDialog(uri, R.string.full_restore, getString(R.string.full_restore_confirm_message, name));
                   });
                }
            );
        }

        private void setupResultListener() {
            // Handles every CommonDialogFragment result of this fragment by request code. Data
            // clearing takes two steps: choosing a directory from the list opens a data_clear
            // confirmation, and that confirmation starts the service.
            CommonDialogFragment.resultListener(this, (requestCode, which, params) -> {
                Context context = getContext();
                Uri uri = getUri(params);

                if (requestCode == R.string.full_restore) {
                    // A missing URI or a detached fragment abandons the full restore.
                    if (uri == null) { return; }
                    if (context == null) { return; }

                    FullBackupService.kick(context, uri, REQ_FULL_RESTORE);

                } else if (requestCode == R.string.restore) {
                    if (uri == null) {return;}

                    BackupAndRestoreTask.restore(this, uri, (status) -> {
                        if (ServiceResult.Success == status) {
                            startActivity(NovelListActivity.provideIntent());
                        }
                    });

                } else if (requestCode == R.string.pref_novel_data_clear_summary) {
                    // The list dialog passes the chosen row as which, which indexes the paths
                    // saved in params.
                    String[] items = params.getStringArray(KEY_ITEMS);
                    if (items == null)                           {return;}
                    if ( ! (items.length > which))               {return;}

                    String name = items[which];
                    File file = new File(name);
                    // The chosen path becomes a file URI so it can travel in params like the
                    // picker URIs.
                    Uri fileUri = Uri.fromFile(file);
                    String message = getString(R.string.data_clear_confirm_message, name);
                    showConfirmDialog(fileUri, R.string.data_clear, message);

                } else if (requestCode == R.string.data_clear) {
                    if (uri == null) {return;}
                    if (context == null) {return;}

                    // Clearing goes through FullBackupService with REQ_DATA_CLEAR and the
                    // directory's file URI.
                    FullBackupService.kick(context, uri, REQ_DATA_CLEAR);

                }
            });
        }
    }
}

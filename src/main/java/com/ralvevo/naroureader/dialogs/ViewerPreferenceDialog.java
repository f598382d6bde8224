/*
 * Shows a tabbed dialog for the reader's viewer settings, with pages for screen, font, page and
 * color options. Each widget writes straight into the settings object held by the view model and
 * then calls applyChange. onCreateDialog builds the pager inside a FrameLayout that onCreateView
 * returns as the fragment's view. onViewCreated then obtains the view model, attaches the pager
 * adapter, and registers the launchers, the dialog result listener and the event observers. Each
 * emission of vm.changed becomes a fragment result, which the static resultListener overloads pass
 * to the host activity. Font import runs through view-model events, confirmation dialogs, a
 * content picker and a CopyFileTask that writes into the font directory.
 */
package com.ralvevo.naroureader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.TTFParser;
import com.ralvevo.naroureader.activities.GeneralPreferenceActivity;
import com.ralvevo.naroureader.activities.HelpActivity;
import com.ralvevo.naroureader.asynctasks.CopyFileTask;
import com.ralvevo.naroureader.beans.FontItem;
import com.ralvevo.naroureader.content.Content;
import com.ralvevo.naroureader.customviews.DialogViewPager;
import com.ralvevo.naroureader.customviews.NumberPickerView;
import com.ralvevo.naroureader.delegates.ReaderActivityDelegate;
import com.ralvevo.naroureader.enums.MimeType;
import com.ralvevo.naroureader.enums.ServiceResult;
import com.ralvevo.naroureader.enums.ViewMode;
import com.ralvevo.naroureader.settings.Colors;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.MessageUtils;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.utils.color.ColorSelectorAdapter;
import com.ralvevo.naroureader.utils.color.ColorSelectorItem;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;
import com.ralvevo.naroureader.viewmodel.ViewerPreferenceState;
import com.ralvevo.naroureader.viewmodel.ViewerPreferenceViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog fragment meant to be opened through show(), which supplies the state bundle as arguments;
 * its pages, launchers and observers are all set up in onViewCreated.
 */
public class ViewerPreferenceDialog extends DialogFragment {

    /**
     * Host callback for results of this dialog: an apply-mode result goes to
     * onViewerPreferenceApplyChange and a reload-mode result goes to onViewerPreferenceReload.
     */
    public interface PreferenceChangeHandler {
        /**
         * isCacheViewing is the negation of vm.isViewingWeb as read in onViewCreated. needReload
         * is the Boolean posted to vm.changed, taken as false when that value is null.
         */
        void onViewerPreferenceApplyChange(boolean isCacheViewing, boolean needReload);

        void onViewerPreferenceReload();
    }

    /**
     * Set in onViewCreated and read by the pager adapter, the neutral-button listener and every
     * launcher callback, so none of them may run before onViewCreated.
     */
    private ViewerPreferenceViewModel vm;
    /**
     * Created in onCreateDialog and returned from onCreateView, so the dialog content and the
     * fragment's view are the same container; it stays null when the arguments are missing.
     */
    private FrameLayout parent;
    private DialogViewPager viewPager;

    /**
     * Raw-typed launchers registered in setupLauncher. The font launcher is launched with a MIME
     * type string and the settings launcher with an Intent.
     */
    private ActivityResultLauncher importFontLauncher;
    private ActivityResultLauncher otherSettingsLauncher;

    /**
     * Keys of the result bundle. KEY_MODE holds MODE_APPLY or MODE_RELOAD, and resultListener
     * ignores any other value.
     */
    private static final String KEY_MODE = "KEY_MODE";
    private static final String KEY_IS_CACHE = "KEY_IS_CACHE";
    private static final String KEY_IS_NEED_RELOAD = "KEY_IS_NEED_RELOAD";
    private static final int MODE_APPLY = 1;
    private static final int MODE_RELOAD = 2;

    /**
     * The state is built from the inverted flag, so a cached viewing becomes a state constructed
     * with false; its bundle is handed to NavigationUtil.show together with this class.
     */
    public static void show(AppCompatActivity activity, boolean isCachedViewing) {
        NavigationUtil.show(
                activity,
                ViewerPreferenceDialog.class,
                new ViewerPreferenceState(!isCachedViewing).toBundle()
        );
    }

    /**
     * Registers on the activity under this dialog class and dispatches each result on its mode.
     */
    public static void resultListener(AppCompatActivity activity, PreferenceChangeHandler l) {
        NavigationUtil.setFragmentResultListener(
                activity,
                ViewerPreferenceDialog.class,
                (requestKey, result) -> {
                    // getInt returns 0 when the key is absent, which matches neither case, so such
                    // a bundle calls neither handler method.
                    switch (result.getInt(KEY_MODE)) {
                        case MODE_APPLY:
                            l.onViewerPreferenceApplyChange(
                                    result.getBoolean(KEY_IS_CACHE),
                                    result.getBoolean(KEY_IS_NEED_RELOAD)
                            );
                            break;

                        case MODE_RELOAD:
                            l.onViewerPreferenceReload();
                            break;
                    }
                }
        );
    }

    /**
     * Runs the Runnable for every result of this dialog, whatever its mode or flags.
     */
    public static void resultListener(AppCompatActivity activity, Runnable l) {
        NavigationUtil.setFragmentResultListener(
                activity,
                ViewerPreferenceDialog.class,
                (requestKey, result) -> l.run()
        );
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        final Bundle args = getArguments();

        // 引数がない場合は不正操作のダイアログを表示する
        if (args == null) {
            return NavigationUtil.getInvalidOperationDialog(context);
        }

        // Built here rather than in onCreateView because the AlertDialog builder needs its view
        // now. inflate with attachToRoot true returns parent itself, so findViewById below
        // searches the inflated layout.
        parent = new FrameLayout(context);

        final View view = LayoutInflater.from(context)
                .inflate(R.layout.dialog_viewer_preference, parent, true);

        viewPager = view.findViewById(R.id.pager);
        final TabLayout tabs = view.findViewById(R.id.tabs);

        // A limit of 3 with at most four pages keeps every page alive once created, because no
        // page is more than three away from another. Their listeners and observers are therefore
        // not rebuilt when tabs switch.
        viewPager.setOffscreenPageLimit(3);
        // Tab labels come from the adapter's getPageTitle, and the adapter is only attached in
        // onViewCreated.
        tabs.setupWithViewPager(viewPager);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(parent);
        // Passes a null listener here; onStart later replaces the button's click listener, so
        // pressing it opens the other settings instead of only dismissing the dialog.
        builder.setNeutralButton(R.string.viewer_preference_other_settings, null);

        return builder.create();
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Returning the dialog's container gives the fragment a view lifecycle, whose owner the
        // observers in onViewCreated use.
        return parent;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view model has to exist before the adapter and setupLauncher, because both read it
        // at once.
        vm = StatefulViewModelProvider.get(this, ViewerPreferenceViewModel.FACTORY);
        viewPager.setAdapter(new PreferencePagerAdapter(this, vm));

        // registerForActivityResult has to be called before the fragment is started, and
        // onViewCreated runs early enough for that.
        setupLauncher();
        setupResultListener();

        final LifecycleOwner lifecycleOwner = getViewLifecycleOwner();

        // Every change sends the apply mode, the viewing mode and the reload flag. Listeners
        // registered with the Runnable overload ignore its contents.
        final Bundle changedResult = new Bundle(2);
        changedResult.putInt(KEY_MODE, MODE_APPLY);
        changedResult.putBoolean(KEY_IS_CACHE, !vm.isViewingWeb);

        vm.changed.observe(lifecycleOwner, b -> {
            // Each emission gets a fresh copy, so a bundle already handed on is never modified by
            // a later emission.
            final Bundle result = new Bundle(changedResult);
            // A null value counts as no reload.
            result.putBoolean(KEY_IS_NEED_RELOAD, Boolean.TRUE.equals(b));
            NavigationUtil.setFragmentResult(
                    ViewerPreferenceDialog.this,
                    result
            );
        });

        // Asks the user to confirm before picking a font file. The string resource id doubles as
        // the request code that setupResultListener matches to launch the picker.
        Event.observe(
                vm.selectFontEvent,
                lifecycleOwner,
                b -> new CommonDialogFragment.Builder(this)
                        .title(R.string.import_font)
                        .message(R.string.pref_viewer_import_font_dialog_message)
                        .requestCode(R.string.pref_viewer_import_font_dialog_message)
                        .positive(R.string.ok)
                        .negative(R.string.cancel)
                        .show()
        );

        // The picked item is stored as a string under KEY_ITEM in the dialog params, so it comes
        // back with the confirmation result; setupResultListener parses it again with Uri.parse.
        Event.observe(
                vm.importFontNameEvent,
                lifecycleOwner,
                (item, fontName) -> {
                    final Bundle parameter = new Bundle(1);
                    parameter.putString("KEY_ITEM", item.toString());

                    new CommonDialogFragment.Builder(this)
                            .title(R.string.import_font)
                            .message(getString(R.string.import_font_confirm_message, fontName))
                            .requestCode(R.string.import_font_confirm_message)
                            .params(parameter)
                            .positive(R.string.ok)
                            .negative(R.string.cancel)
                            .show();
                }
        );

        // The three message events each map to one toast and are observed with the view lifecycle,
        // so they stop once the view is destroyed.
        Event.observe(
                vm.showImportFontSucceededMessageEvent,
                lifecycleOwner,
                unused -> MessageUtils.showToast(getContext(), R.string.import_font_succeed)
        );

        Event.observe(
                vm.showImportFontFailedMessageEvent,
                lifecycleOwner,
                unused -> MessageUtils.showToast(getContext(), R.string.import_font_failed)
        );

        Event.observe(
                vm.showUnsupportedFontTypeMessageEvent,
                lifecycleOwner,
                unused -> MessageUtils.showToast(
                        getContext(),
                        R.string.import_font_wrong_file_type_message
                )
        );
    }

    @Override
    public void onStart() {
        super.onStart();

        // Returns early when the fragment has no dialog.
        final AlertDialog dialog = (AlertDialog) getDialog();

        if (dialog == null) {
            return;
        }

        // DialogFragment shows its dialog in super.onStart, so the button exists by now; getButton
        // returns null for a dialog that is not yet shown.
        final View button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

        if (button != null) {
            final Context context = dialog.getContext();

            button.setOnClickListener(v -> {
                // The preference screen is chosen at click time from the viewing mode: the web
                // variant or the cache variant.
                final int resourceId = vm.isViewingWeb
                        ? R.xml.general_pref_viewer_for_web
                        : R.xml.general_pref_viewer_for_cache;

                otherSettingsLauncher.launch(
                        GeneralPreferenceActivity.newIntent(context, resourceId)
                );
            });
        }
    }

    private void setupLauncher() {
        // GetContent returns the chosen content Uri, or null when the user cancels, and passes it
        // unchanged to vm.onFontSelect.
        importFontLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                vm::onFontSelect
        );

        // The result code is not inspected: returning from the other-settings screen always
        // triggers applyChange.
        otherSettingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> vm.applyChange()
        );
    }

    private void setupResultListener() {
        // A single listener serves both confirmation dialogs and tells them apart by request code.
        CommonDialogFragment.resultListener(this, (requestCode, resultCode, parameter) -> {
            if (requestCode == R.string.pref_viewer_import_font_dialog_message) {
                // Opens the system content picker with the MimeType.Any value as its filter.
                importFontLauncher.launch(MimeType.Any.value);
                return;
            }

            if (requestCode == R.string.import_font_confirm_message) {
                final String item = (parameter != null)
                        ? parameter.getString("KEY_ITEM")
                        : null;

                // TextUtils.isEmpty covers three cases at once: no params, a missing key, and an
                // empty string.
                if (TextUtils.isEmpty(item)) {
                    return;
                }

                final Uri source = Uri.parse(item);

                // Starts the import task with the picked source, the font directory from settings
                // and the start message. TTFParser::validate is passed as the check, and the
                // callback receives a ServiceResult.
                new CopyFileTask(
                        this,
                        source,
                        vm.gs.getFontDir(),
                        R.string.import_font_started,
                        result -> {
                            // Any result other than Success is reported to the view model as a
                            // failure.
                            final boolean isSuccess = ServiceResult.Success == result;
                            vm.onFontImported(isSuccess);

                            if (!isSuccess) {
                                return;
                            }

                            // The fragment may already be detached when the task finishes; in that
                            // case getContext is null and the notification is skipped.
                            final Context context = getContext();

                            if (context == null) {
                                return;
                            }

                            // Notifies content observers registered on the font URI that the
                            // stored fonts changed, and only after a successful import.
                            context.getContentResolver().notifyChange(
                                    Content.Contract.Font.toUri(),
                                    null
                            );
                        },
                        TTFParser::validate
                ).execute();
            }
        });
    }

    /**
     * Builds each tab's page on demand. Every widget reads its initial value from gs and, on
     * change, writes back to gs and calls vm.applyChange.
     */
    private static class PreferencePagerAdapter extends PagerAdapter {

        private final ViewerPreferenceViewModel vm;
        /**
         * Fixed at construction time; the page count and the font tab's widget visibility depend
         * on it.
         */
        private final boolean isCache;
        /**
         * The array must hold at most four titles, because instantiateItem throws for position 4
         * or higher, and at least two, because web mode always shows two pages.
         */
        private final String[] titles;
        private final GS gs;
        /**
         * Taken in the constructor, which runs in onViewCreated, so the view lifecycle owner
         * already exists.
         */
        private final LifecycleOwner mLifecycleOwner;

        private PreferencePagerAdapter(
                DialogFragment fragment,
                ViewerPreferenceViewModel vm
        ) {
            this.vm = vm;
            isCache = !vm.isViewingWeb;
            this.titles = fragment.getResources().getStringArray(R.array.viewer_preference_tab);
            this.gs = vm.gs;
            this.mLifecycleOwner = fragment.getViewLifecycleOwner();
        }

        @NonNull
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Tab order is 0 screen, 1 font, 2 page, 3 color; in web mode only positions 0 and 1
            // are requested.
            final LayoutInflater inflater = LayoutInflater.from(container.getContext());

            final View view;

            switch (position) {
                case 0:
                    view = getScreenPreferenceView(inflater, container);
                    break;

                case 1:
                    view = getFontPreferenceView(inflater, container);
                    break;

                case 2:
                    view = getPagePreferenceView(inflater, container);
                    break;

                case 3:
                    view = getColorPreferenceView(inflater, container);
                    break;

                default:
                    throw new IllegalStateException("illegal page number");
            }

            // The pager does not add pages itself. The view is also returned as the page key, so
            // isViewFromObject can compare by identity.
            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            // タブの数
            // ウェブ表示では先頭の2つのみ
            return isCache ? titles.length : 2;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
            // Removes the page that instantiateItem added; the object is that same view.
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position stays below getCount, which never exceeds titles.length.
            return titles[position];
        }

        /**
         * 画面タブのビューを生成する
         */

        private View getScreenPreferenceView(LayoutInflater l, ViewGroup parent) {
            // Not attached here, because instantiateItem adds the page to the container itself.
            final View view = l.inflate(R.layout.dialog_viewer_preference_screen, parent, false);

            final CheckBox fixOrientation = view.findViewById(R.id.fixOrientation);
            final CheckBox useCustomBrightness = view.findViewById(R.id.useCustomBrightness);

            // The box is checked before its listener is attached, so setting the initial state
            // does not write to gs or call applyChange.
            fixOrientation.setChecked(gs.isViewerOrientationFixed());

            fixOrientation.setOnCheckedChangeListener((v, b) -> {
                gs.setViewerOrientationFixed(b);
                vm.applyChange();
            });

            // A visibility of 0 equals View.VISIBLE. The returned picker is kept so its enabled
            // state can follow the checkbox below.
            final NumberPickerView customBrightness = setNumberPickerView(
                    view,
                    R.id.customBrightness,
                    gs.getViewerCustomBrightness(),
                    0,
                    i -> {
                        gs.setViewerCustomBrightness(i);
                        vm.applyChange();
                    }
            );

            final boolean isUsingCustomBrightness = gs.isViewerUseCustomBrightness();

            // The picker is enabled only while custom brightness is on, both initially and after
            // every toggle.
            customBrightness.setEnabled(isUsingCustomBrightness);
            useCustomBrightness.setChecked(isUsingCustomBrightness);
            useCustomBrightness.setOnCheckedChangeListener((v, b) -> {
                gs.setViewerUseCustomBrightness(b);
                customBrightness.setEnabled(b);
                vm.applyChange();
            });

            // The action-button alpha picker is always visible; each committed value is written
            // and applied.
            setNumberPickerView(
                    view,
                    R.id.actionButtonAlpha,
                    gs.getViewerActionButtonAlpha(),
                    0,
                    i -> {
                        gs.setViewerActionButtonAlpha(i);
                        vm.applyChange();
                    }
            );

            return view;
        }

        /**
         * 文字タブのビューを生成する
         */

        private View getFontPreferenceView(
                LayoutInflater l,
                ViewGroup parent
        ) {
            final Context context = parent.getContext();

            // The two values are always opposites: with isCache true, the cache widgets are
            // VISIBLE and the web size picker is GONE; with false it is the reverse.
            final int cacheVisibility = isCache
                    ? View.VISIBLE
                    : View.GONE;

            final int webVisibility = isCache
                    ? View.GONE
                    : View.VISIBLE;

            final View view = l
                    .inflate(R.layout.dialog_viewer_preference_font, parent, false);

            view.findViewById(R.id.fontLabel).setVisibility(cacheVisibility);

            final Button fontPicker = view.findViewById(R.id.font);
            final ProgressBar fontProgress = view.findViewById(R.id.fontProgress);
            final Button importFont = view.findViewById(R.id.importFont);

            fontProgress.setVisibility(cacheVisibility);
            // Hidden until the font list arrives. In web mode the observer is never registered, so
            // the picker stays hidden.
            fontPicker.setVisibility(View.GONE);
            importFont.setVisibility(cacheVisibility);

            // Cache and web font sizes are separate settings; only the picker that matches the
            // mode is visible.
            setNumberPickerView(view, R.id.font_size_cache, gs.getViewerFontSize(), cacheVisibility, i -> {
                gs.setViewerFontSize(i);
                vm.applyChange();
            });

            setNumberPickerView(view, R.id.font_size_web, gs.getViewerWebFontSize(), webVisibility, i -> {
                gs.setViewerWebFontSize(i);
                vm.applyChange();
            });

            // Starts empty and is filled by the fontItems observer; the rows show each FontItem's
            // toString.
            final ArrayAdapter<FontItem> adapter = new ArrayAdapter<>(
                    context,
                    android.R.layout.simple_list_item_single_choice
            );

            fontPicker.setOnClickListener(v -> {
                // The current selection is recomputed on every open, defaulting to 0 when no font
                // path matches. Items with a null path are skipped, and a null current path
                // matches nothing.
                final String currentPath = gs.getViewerFontPath();
                int selection = 0;

                for (int i = 0; i < adapter.getCount(); i++) {
                    final FontItem font = adapter.getItem(i);

                    if (font == null || font.path == null) {
                        continue;
                    }

                    if (font.path.equals(currentPath)) {
                        selection = i;
                        break;
                    }
                }

                // The neutral button is created with no listener and replaced after show, because
                // getButton returns a button only once the dialog is showing.
                final AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.pref_viewer_font_path)
                        .setNegativeButton(R.string.cancel, null)
                        .setNeutralButton(R.string.import_font_other, null)
                        .setSingleChoiceItems(adapter, selection, (dlg, which) -> {
                            // A null item changes nothing, but the list still closes.
                            final FontItem font = adapter.getItem(which);

                            if (font != null) {
                                gs.setViewerFontPath(font.path);
                                fontPicker.setText(font.name);
                                vm.applyChange();
                            }

                            dlg.dismiss();
                        })
                        .create();

                dialog.show();

                final View btnNeutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

                if (btnNeutral != null) {
                    btnNeutral.setOnClickListener(bn -> {
                        // Opens the font download help page, whose address comes from a string
                        // resource, then closes the font list.
                        ReaderActivityDelegate.startActivity(
                                context,
                                HelpActivity.newIntent(
                                        context,
                                        context.getString(R.string.help_font_dl_uri)
                                )
                        );

                        dialog.dismiss();
                    });
                }
            });

            // フォント一覧はキャッシュ表示時のみ読み込む
            if (isCache) {
                // The view model is told before observing; fontItems then drives the list.
                vm.onFontPreferenceViewCreated();

                vm.fontItems.observe(
                        mLifecycleOwner,
                        fonts -> {
                            if (fonts == null) {
                                return;
                            }

                            // Each emission replaces the whole list instead of adding to it.
                            adapter.clear();
                            adapter.addAll(fonts);

                            final String currentPath = gs.getViewerFontPath();
                            FontItem current = null;

                            for (final FontItem font : fonts) {
                                if (font.path != null && font.path.equals(currentPath)) {
                                    current = font;
                                    break;
                                }
                            }

                            // Any non-null list, even an empty one, hides the progress bar and
                            // shows the picker. The picker's label changes only when the current
                            // path is found.
                            fontProgress.setVisibility(View.GONE);

                            if (current != null) {
                                fontPicker.setText(current.name);
                            }

                            fontPicker.setVisibility(View.VISIBLE);
                        }
                );
            }

            // In web mode this button is GONE, so the forwarded click only occurs in cache
            // viewing.
            importFont.setOnClickListener(v -> vm.onImportFontClick());

            return view;
        }

        /**
         * 色タブのビューを生成する
         */

        private View getColorPreferenceView(LayoutInflater l, ViewGroup parent) {
            final Context context = parent.getContext();
            final View view = l.inflate(R.layout.dialog_viewer_preference_color, parent, false);

            final CheckBox useCustomColor = view.findViewById(R.id.useCustomColor);
            final Button textColor = view.findViewById(R.id.textColor);
            final Button backgroundColor = view.findViewById(R.id.backgroundColor);

            // The checkbox enables or disables both color buttons, both initially and in its
            // listener below.
            final boolean usingCustomColor = gs.getViewerUseCustomColor();

            useCustomColor.setChecked(usingCustomColor);
            textColor.setEnabled(usingCustomColor);
            backgroundColor.setEnabled(usingCustomColor);

            // The theme is read once while the page is built, and every color read and write on
            // this tab uses that theme.
            final int theme = gs.getTheme();
            final String textColorValue = gs.getViewerTextCustomColor(theme);
            final String backgroundColorValue = gs.getViewerBackgroundCustomColor(theme);

            // Index 0 of each list is always the user's customized custom color; the click
            // handlers treat index 0 as open the editor rather than select.
            final List<ColorSelectorItem> textItems = new ArrayList<>();

            final String customTextColorValue = gs.getViewerTextCustomizedCustomColor(theme);
            final String description1 = context.getString(R.string.pref_viewer_color_custom);
            textItems.add(new ColorSelectorItem(
                    description1,
                    customTextColorValue,
                    Color.parseColor(customTextColorValue)
            ));

            final List<ColorSelectorItem> backgroundItems = new ArrayList<>();

            final String customBackgroundColorValue = gs.getViewerBackgroundCustomizedCustomColor(theme);
            final String description2 = context.getString(R.string.pref_viewer_color_custom);
            backgroundItems.add(new ColorSelectorItem(
                    description2,
                    customBackgroundColorValue,
                    Color.parseColor(customBackgroundColorValue)
            ));

            // Presets are appended to both lists in the same order, so any index above 0 names the
            // same preset in each.
            for (final Colors.Viewer vColor : Colors.Viewer.values()) {
                textItems.add(new ColorSelectorItem(
                        vColor.toString(),
                        vColor.getColor(),
                        Color.parseColor(vColor.getColor())
                ));

                backgroundItems.add(new ColorSelectorItem(
                        vColor.toString(),
                        vColor.getColor(),
                        Color.parseColor(vColor.getColor())
                ));
            }

            // Each adapter is given the other side's current value; colorSelected later keeps that
            // value up to date with setTextColor and setBackGroundColor.
            final ColorSelectorAdapter textAdapter = new ColorSelectorAdapter(
                    parent.getContext(),
                    textColorValue,
                    null,
                    backgroundColorValue,
                    textItems
            );

            final ColorSelectorAdapter backgroundAdapter = new ColorSelectorAdapter(
                    parent.getContext(),
                    backgroundColorValue,
                    textColorValue,
                    null,
                    backgroundItems
            );

            // Reads the initial selection so the buttons can show the current colors.
            final ColorSelectorItem currentTextItem = (ColorSelectorItem) textAdapter.getItem(textAdapter.getSelection());
            final ColorSelectorItem currentBackgroundItem = (ColorSelectorItem) backgroundAdapter.getItem(backgroundAdapter.getSelection());

            // Both buttons preview the pair: each takes the text color as its text color and the
            // background color as its background.
            if (currentTextItem != null) {
                textColor.setText(currentTextItem.name);
                textColor.setTextColor(currentTextItem.color);
                backgroundColor.setTextColor(currentTextItem.color);
            }

            if (currentBackgroundItem != null) {
                backgroundColor.setText(currentBackgroundItem.name);
                textColor.setBackgroundColor(currentBackgroundItem.color);
                backgroundColor.setBackgroundColor(currentBackgroundItem.color);
            }

            // Saves the toggle and applies it at once, keeping the buttons' enabled state in step.
            useCustomColor.setOnCheckedChangeListener((buttonView, isChecked) -> {
                textColor.setEnabled(isChecked);
                backgroundColor.setEnabled(isChecked);
                gs.setViewerUseCustomColor(isChecked);
                vm.applyChange();
            });

            textColor.setOnClickListener(new View.OnClickListener() {
                final String title = context.getString(R.string.pref_viewer_text_color);

                // Saves the value for the theme, updates both button previews, moves the text
                // list's selection and passes the new text color to the background list.
                private void colorSelected(ColorSelectorItem item) {
                    gs.setViewerTextColor(theme, item.value);
                    textColor.setText(item.name);
                    textColor.setTextColor(item.color);
                    textAdapter.setSelectionByColor(item.color);
                    backgroundColor.setTextColor(item.color);
                    backgroundAdapter.setTextColor(item.color);
                    vm.applyChange();
                }

                @Override
                public void onClick(View v) {
                    // The stored color is read on every open, because it may have changed since
                    // the page was built.
                    final String currentTextColor = gs.getViewerTextColor(theme);
                    textAdapter.setSelectionByColor(Color.parseColor(currentTextColor));

                    new AlertDialog.Builder(context)
                            .setTitle(title)
                            .setNegativeButton(R.string.cancel, null)
                            .setSingleChoiceItems(textAdapter, textAdapter.getSelection(), (dialog, which) -> {
                                final ColorSelectorItem item = (ColorSelectorItem) textAdapter.getItem(which);

                                if (item == null) {
                                    return;
                                }

                                // A preset (which above 0) is applied at once and closes the list.
                                // Index 0 opens the editor seeded with the current background and
                                // the item's value; only a positive result saves the customized
                                // color, updates the item and closes the list.
                                if (which > 0) {
                                    colorSelected(item);
                                    dialog.dismiss();
                                    return;
                                }

                                ColorEditDialogFragment.newDialogInstance(
                                        context,
                                        title,
                                        gs.getViewerBackgroundColor(theme),
                                        item.value,
                                        true,
                                        (resultCode, value) -> {
                                            if (DialogInterface.BUTTON_POSITIVE == resultCode) {
                                                gs.setViewerTextCustomizedCustomColor(theme, value);
                                                item.setValue(value);

                                                colorSelected(item);
                                                dialog.dismiss();
                                            }
                                        }
                                ).show();

                        })
                            .create()
                            .show();
                }
            });

            backgroundColor.setOnClickListener(new View.OnClickListener() {
                final String title = context.getString(R.string.pref_viewer_background_color);

                // Mirrors the text helper: saves the background for the theme, updates both
                // previews and the background list's selection, and passes the color to the text
                // list.
                private void colorSelected(ColorSelectorItem item) {
                    gs.setViewerBackgroundColor(theme, item.value);
                    textColor.setBackgroundColor(item.color);
                    backgroundColor.setText(item.name);
                    backgroundColor.setBackgroundColor(item.color);
                    backgroundAdapter.setSelectionByColor(item.color);
                    textAdapter.setBackGroundColor(item.color);
                    vm.applyChange();
                }

                @Override
                public void onClick(View v) {
                    // The stored color is read on every open, because it may have changed since
                    // the page was built.
                    final String currentBackgroundColor = gs.getViewerBackgroundColor(theme);
                    backgroundAdapter.setSelectionByColor(Color.parseColor(currentBackgroundColor));

                    new AlertDialog.Builder(context)
                            .setTitle(title)
                            .setNegativeButton(R.string.cancel, null)
                            .setSingleChoiceItems(
                                    backgroundAdapter,
                                    backgroundAdapter.getSelection(),
                                    (dialog, which) -> {
                                        final ColorSelectorItem item = (ColorSelectorItem) backgroundAdapter.getItem(which);

                                        if (item == null) {
                                            return;
                                        }

                                        // Same rule as the text list: a preset is applied
                                        // directly, and index 0 opens the editor with the item's
                                        // value and the current text color; only a positive result
                                        // saves and closes.
                                        if (which > 0) {
                                            colorSelected(item);
                                            dialog.dismiss();
                                            return;
                                        }

                                        ColorEditDialogFragment.newDialogInstance(
                                                context,
                                                title,
                                                item.value,
                                                gs.getViewerTextColor(theme),
                                                false,
                                                (resultCode, value) -> {
                                                    if (DialogInterface.BUTTON_POSITIVE == resultCode) {
                                                        gs.setViewerBackgroundCustomizedCustomColor(theme, value);
                                                        item.setValue(value);

                                                        colorSelected(item);
                                                        dialog.dismiss();
                                                    }
                                                }
                                        ).show();
                                    })
                        .create()
                        .show();
                }
            });

            return view;
        }

        /**
         * ページタブのビューを生成する
         */

        private View getPagePreferenceView(LayoutInflater l, ViewGroup parent) {
            final View view = l.inflate(R.layout.dialog_viewer_preference_page, parent, false);
            final Context context = parent.getContext();

            // typeItems (labels) and typeValues (stored values) are parallel arrays. If
            // typeValues[2] equals the current mode, the button shows typeItems[2]; with no match
            // it shows typeItems[0].
            final String[] typeItems = context
                    .getResources()
                    .getStringArray(R.array.pref_viewer_types);

            final String[] typeValues = context
                    .getResources()
                    .getStringArray(R.array.pref_viewer_types_value);

            final Button viewMode = view.findViewById(R.id.viewer_mode);

            final String currentValue = gs.getViewerMode().toString();
            int currentSelection = 0;

            for (int i = 0; i < typeValues.length; i++) {
                if (typeValues[i].equals(currentValue)) {
                    currentSelection = i;
                    break;
                }
            }

            viewMode.setText(typeItems[currentSelection]);
            viewMode.setOnClickListener(v -> {
                // Recomputed on every click, because the mode may have changed since the page was
                // built.
                final String currentValue2 = gs.getViewerMode().toString();
                int selection = 0;

                for (int j = 0; j < typeValues.length; j++) {
                    if (typeValues[j].equals(currentValue2)) {
                        selection = j;
                        break;
                    }
                }

                new AlertDialog.Builder(context)
                        .setSingleChoiceItems(
                                typeItems,
                                selection,
                                (d, which) -> {
                                    viewMode.setText(typeItems[which]);
                                    // The stored value at the chosen index is converted back into
                                    // a ViewMode before saving.
                                    gs.setViewerMode(ViewMode.fromString(typeValues[which]));
                                    vm.applyChange();
                                    d.dismiss();
                                })
                        .setTitle(R.string.pref_viewer_viewer_mode)
                        .create()
                        .show();
            });

            // The margin and line-height pickers are always visible; each committed value is
            // written and applied.
            setNumberPickerView(view, R.id.margin, gs.getViewerMargin(), 0, i -> {
                gs.setViewerMargin(i);
                vm.applyChange();
            });

            setNumberPickerView(view, R.id.line_height, gs.getViewerLineHeight(), 0, i -> {
                gs.setViewerLineHeight(i);
                vm.applyChange();
            });

            return view;
        }

        /**
         * The value is set before the listener is attached, so setting the initial value never
         * reaches onChange. Returns the picker for callers that adjust it further.
         */
        private NumberPickerView setNumberPickerView(
                View view,
                int resourceId,
                int value,
                int visibility,
                NumberChangeListener l
        ) {
            final NumberPickerView primitive = view.findViewById(resourceId);
            primitive.setValue(value);
            primitive.setOnSeekBarChangeListener(l);
            primitive.setVisibility(visibility);

            return primitive;
        }
    }

    /**
     * Reduces the seek-bar callbacks to one onChange. A drag from 10 to 15 calls onChange(15)
     * once, on release, instead of once per step; changes not made by the user report immediately.
     */
    private interface NumberChangeListener extends NumberPickerView.OnSeekBarChangeListener {
        @Override
        default void onStartTrackingTouch(NumberPickerView v) {}

        @Override
        default void onStopTrackingTouch(NumberPickerView v) {
            // Commits the value the user settled on when the drag ends.
            onChange(v.getValue());
        }

        @Override
        default void onProgressChanged(NumberPickerView v, boolean fromUser) {
            // Changes the user made are ignored here and reported only when tracking stops; other
            // changes pass straight through.
            if (!fromUser) {
                onChange(v.getValue());
            }
        }

        void onChange(int i);
    }
}

/*
 * Shows a novel's details in a dialog: title, URL, writer, code, genre, story, keywords, update
 * times, reading position and alert status, all taken from a ListBean serialized into the argument
 * bundle. The static show methods pack the bean, position and button labels into arguments, and
 * onCreateDialog builds the AlertDialog around a scroll view; onCreateView hands that same scroll
 * view back so onViewCreated can bind NovelInfoViewModel observers to the views already built. The
 * writer row is driven by the view model: popup-menu picks and nested confirm/edit dialog results
 * go into it, and its LiveData and events come back to toggle views, copy text, open search or
 * open further dialogs. A positive or neutral click sends the argument bundle, with the pressed
 * button added, as the fragment result that resultListener unpacks for the host's Callback.
 */
package com.ralvevo.naroureader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.snackbar.Snackbar;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.activities.InstantSearchNovelActivity;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.customviews.FixedChildScrollView;
import com.ralvevo.naroureader.delegates.ReaderActivityDelegate;
import com.ralvevo.naroureader.delegates.ThemeDelegate;
import com.ralvevo.naroureader.domain.entities.Excluded;
import com.ralvevo.naroureader.domain.entities.FavoriteWriter;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.MenuUtil;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.utils.SearchCondition;
import com.ralvevo.naroureader.utils.SerializeUtil;
import com.ralvevo.naroureader.utils.StringUtil;
import com.ralvevo.naroureader.viewmodel.NovelInfoViewModel;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;
import com.ralvevo.verticaltextview.ClipboardUtil;

import java.util.Locale;

public class NovelInfoDialogFragment extends DialogFragment {

    /**
     * Argument keys. The bean itself is stored under the literal "KEY_LIST_BEAN", which
     * resultListener also reads, and the result adds "KEY_WHICH" to this same bundle.
     */
    private static final String KEY_POSITIVE_TEXT_ID = "KEY_POSITIVE_TEXT_ID";
    private static final String KEY_NEGATIVE_TEXT_ID = "KEY_NEGATIVE_TEXT_ID";
    private static final String KEY_NEUTRAL_TEXT_ID = "KEY_NEUTRAL_TEXT_ID";
    private static final String KEY_CHAPTER_TITLE = "KEY_CHAPTER_TITLE";
    private static final String KEY_EPISODE_TITLE = "KEY_EPISODE_TITLE";
    private static final String KEY_NUMBER = "KEY_NUMBER";

    /**
     * Root scroll view created in onCreateDialog and returned from onCreateView, so the dialog
     * content and the fragment's view are one hierarchy.
     */
    private ScrollView parent;
    /**
     * Views that observers in onViewCreated update after the dialog is built, so they are kept as
     * fields rather than locals of onCreateDialog.
     */
    private TextView writer;
    private View userFavorite;
    private View userExcluded;
    private View userOverflow;
    private View userSync;
    private View userProgress;
    private Button writerPage;
    /**
     * Null until onViewCreated; click lambdas set in onCreateDialog read this field when clicked,
     * not when created.
     */
    private NovelInfoViewModel vm;

    /**
     * Overload without a reading position: number 0 and null titles, so onCreateDialog hides the
     * chapter, episode and position rows because episodeTitle is null.
     */
    public static void show(final Fragment host, @NonNull ListBean data,
                            @StringRes int positiveTextId, @StringRes int negativeTextId, @StringRes int neutralTextId) {
        show(host, data, 0, null, null, positiveTextId, negativeTextId, neutralTextId);
    }

    /**
     * Fragment-hosted variant; the results go back to the host fragment registered with
     * resultListener.
     */
    public static void show(final Fragment host, @NonNull ListBean data, int number,
                            @Nullable final String chapterTitle, @Nullable final String episodeTitle, @StringRes int positiveTextId,
                            @StringRes int negativeTextId, @StringRes int neutralTextId) {
        NavigationUtil.show(host, NovelInfoDialogFragment.class,
                args(data, number, chapterTitle, episodeTitle, positiveTextId, negativeTextId, neutralTextId));
    }

    /**
     * Same as the fragment variant but hosted directly by an activity.
     */
    public static void show(@NonNull final AppCompatActivity activity, @NonNull ListBean data, int number,
                            @Nullable final String chapterTitle, @Nullable final String episodeTitle, @StringRes int positiveTextId,
                            @StringRes int negativeTextId, @StringRes int neutralTextId) {
        NavigationUtil.show(activity, NovelInfoDialogFragment.class,
                args(data, number, chapterTitle, episodeTitle, positiveTextId, negativeTextId, neutralTextId));
    }

    /**
     * Calls setSerializeStory(true) on the caller's own bean before storing it, so the flag
     * remains set on that instance after show returns.
     */
    private static Bundle args(@NonNull ListBean data, int number,
                               @Nullable final String chapterTitle, @Nullable final String episodeTitle, @StringRes int positiveTextId,
                               @StringRes int negativeTextId, @StringRes int neutralTextId) {
        final Bundle args =  new Bundle();
        data.setSerializeStory(true);
        args.putSerializable("KEY_LIST_BEAN", data);
        args.putString(KEY_CHAPTER_TITLE, chapterTitle);
        args.putString(KEY_EPISODE_TITLE, episodeTitle);
        args.putInt(KEY_NUMBER, number);
        args.putInt(KEY_POSITIVE_TEXT_ID, positiveTextId);
        args.putInt(KEY_NEGATIVE_TEXT_ID, negativeTextId);
        args.putInt(KEY_NEUTRAL_TEXT_ID, neutralTextId);
        return args;
    }

    /**
     * Unpacks the result bundle posted by the button listener in onCreateDialog: "KEY_WHICH" holds
     * a DialogInterface button constant (BUTTON_POSITIVE or BUTTON_NEUTRAL), and the bean comes
     * back under the same key it was sent with.
     */
    public static void resultListener(Fragment host, @NonNull Callback listener) {
        NavigationUtil.setFragmentResultListener(host, NovelInfoDialogFragment.class, (requestKey, result) -> {
            listener.onNovelInfoDialogClose(result.getInt("KEY_WHICH"),
                    (ListBean) SerializeUtil.get(result, "KEY_LIST_BEAN"));
        });
    }

    /**
     * Missing arguments or a missing bean produce a generic invalid-operation dialog instead of an
     * exception. Otherwise the bundle is read back with the keys that args used, and a button id
     * of 0 means that button is left out.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        Context host = requireContext();
        Bundle args = this.getArguments();
        if (args == null) {
            return NavigationUtil.getInvalidOperationDialog(host);
        }
        final ListBean data = (ListBean) args.getSerializable("KEY_LIST_BEAN");
        if (data == null) {
            return NavigationUtil.getInvalidOperationDialog(host);
        }
        final String chapterTitle = args.getString(KEY_CHAPTER_TITLE);
        final String episodeTitle = args.getString(KEY_EPISODE_TITLE);
        final int number = args.getInt(KEY_NUMBER);
        final int positiveTextId = args.getInt(KEY_POSITIVE_TEXT_ID);
        final int negativeTextId = args.getInt(KEY_NEGATIVE_TEXT_ID);
        final int neutralTextId = args.getInt(KEY_NEUTRAL_TEXT_ID);
        AlertDialog.Builder builder = new AlertDialog.Builder(host);
        parent = new FixedChildScrollView(host);
        // Inflating with attachToRoot true places the layout inside parent, and the returned view
        // is searched for every child below.
        View view = LayoutInflater.from(host).inflate(R.layout.dialog_novel_info, parent, true);
        TextView title = view.findViewById(R.id.title);
        Button url = view.findViewById(R.id.url);
        View titleOverflow = view.findViewById(R.id.titleOverflow);
        Button infoPage = view.findViewById(R.id.infoPage);
        writerPage = view.findViewById(R.id.writerPage);
        writer = view.findViewById(R.id.writer);
        userFavorite = view.findViewById(R.id.userFavorite);
        userExcluded = view.findViewById(R.id.userExcluded);
        userOverflow = view.findViewById(R.id.userOverflow);
        userSync = view.findViewById(R.id.userSync);
        userProgress = view.findViewById(R.id.userProgress);
        TextView ncode = view.findViewById(R.id.ncode);
        TextView genre = view.findViewById(R.id.genre);
        TextView story = view.findViewById(R.id.story);
        TextView keyword = view.findViewById(R.id.keyword);
        TextView generalLastup = view.findViewById(R.id.generalLastup);
        TextView novelupdatedAt = view.findViewById(R.id.novelupdatedAt);
        TextView chapterTitle_tv = view.findViewById(R.id.chapterTitle);
        TextView episodeTitle_tv = view.findViewById(R.id.episodeTitle);
        TextView position = view.findViewById(R.id.position);
        TextView warning = view.findViewById(R.id.warning);

        title.setText(data.getTitle());
        url.setText(data.getUrl());
        url.setOnClickListener(v -> ReaderActivityDelegate.toWebViewForImport(getActivity(), data.getUrl()));
        infoPage.setOnClickListener(v -> ReaderActivityDelegate.toWebViewForImport(getActivity(), data.getInfoUrl()));
        writer.setText(data.getWriter());
        // vm is still null at this point; the lambda only dereferences it on a click, which comes
        // after onViewCreated has assigned it.
        writer.setOnClickListener(v -> vm.onWriterClick());
        // getNcode() must be non-null here; the code is upper-cased with a fixed Japanese locale
        // so the result does not depend on the device locale.
        ncode.setText(data.getNcode().toUpperCase(Locale.JAPAN));
        genre.setText(data.getGenreLabel());
        CommonUtil.setLink(story, data.getStory());
        keyword.setText(data.getKeyword());
        generalLastup.setText(data.getUpdateDatetime());
        novelupdatedAt.setText(data.getRevisionUpdateDatetime());
        // Reading position is shown only for serialized novels with a known episode
        if (episodeTitle == null || data.isShort()) {
            chapterTitle_tv.setVisibility(View.GONE);
            episodeTitle_tv.setVisibility(View.GONE);
            position.setVisibility(View.GONE);
        } else {
            chapterTitle_tv.setText(chapterTitle);
            // A null or empty chapter title hides only the chapter row; the episode and position
            // rows still show.
            if (TextUtils.isEmpty(chapterTitle)) {
                chapterTitle_tv.setVisibility(View.GONE);
            }
            episodeTitle_tv.setText(episodeTitle);

            // Fills the two placeholders with the bookmarked episode and the total: number 3 with
            // getAllNo() of 120 yields the string with 3 and 120.
            position.setText(getString(R.string.novel_list_shiori, number, data.getAllNo()));
        }
        // Alert reasons are checked in a fixed order: no search result first, then deleted, and
        // any other alert falls back to the age-authentication message.
        if (data.hasAlert()) {
            warning.setVisibility(View.VISIBLE);
            if (data.isNoSearchResult()) {
                warning.setText(R.string.novel_list_status_no_search_result);
            } else if (data.isDeleted()) {
                warning.setText(R.string.novel_list_status_deleted);
            } else {
                warning.setText(R.string.novel_list_status_need_age_auth);
            }
        } else {
            warning.setVisibility(View.GONE);
        }
        // Method references bind the popup menus to the clicked anchor views; the menus are built
        // fresh on each click.
        titleOverflow.setOnClickListener(this::showTitlePopupMenu);
        userOverflow.setOnClickListener(this::showWriterPopupMenu);
        userSync.setOnClickListener(v -> vm.onUserSyncClick());

        builder.setView(parent);
        // Writes the pressed button into the very bundle returned by getArguments and posts that
        // bundle, so the result also carries the bean, titles and label ids. which is
        // BUTTON_POSITIVE or BUTTON_NEUTRAL.
        final DialogInterface.OnClickListener listener = (dialog, which) -> {
            args.putInt("KEY_WHICH", which);
            NavigationUtil.setFragmentResult(this, args);
        };
        // The positive button is always added. The negative button gets no listener, so it and
        // outside-touch cancellation close the dialog without posting any result.
        builder.setPositiveButton(positiveTextId, listener);
        if (negativeTextId != 0) {
            builder.setNegativeButton(negativeTextId, null);
        }
        if (neutralTextId != 0){
            builder.setNeutralButton(neutralTextId, listener);
        }

        AlertDialog dialog =  builder.create();
        // Tapping outside cancels the dialog, which, like the negative button, posts no result.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * DialogFragment calls onCreateDialog before asking for the view, so parent is already built;
     * returning it gives the fragment a view lifecycle that triggers onViewCreated.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return parent;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view model is created from the same argument bundle, so it sees the bean and
        // position the dialog was opened with.
        vm = StatefulViewModelProvider.get(this, NovelInfoViewModel.class, getArguments());
        // Observers use the view's lifecycle so they stop when the view is destroyed instead of
        // outliving it.
        final LifecycleOwner owner = getViewLifecycleOwner();
        vm.writerFavoriteShown.observe(owner, isShown -> userFavorite.setVisibility(isShown ? View.VISIBLE : View.GONE));
        vm.userExcludedShown.observe(owner, isShown -> userExcluded.setVisibility(isShown ? View.VISIBLE : View.GONE));
        vm.writerOverflowShown.observe(owner, isShown -> userOverflow.setVisibility(isShown ? View.VISIBLE : View.GONE));
        vm.userSyncShown.observe(owner, isShown -> userSync.setVisibility(isShown ? View.VISIBLE : View.GONE));
        vm.userProgressShown.observe(owner, isShown -> userProgress.setVisibility(isShown ? View.VISIBLE : View.GONE));
        // Skipped once the fragment has no context. A clickable writer gets the theme's accent
        // colour and a non-clickable one the primary text colour, so the colour shows whether
        // tapping does anything.
        vm.userClickable.observe(owner, isClickable -> {
            Context context = getContext();
            if (context == null) {
                return;
            }
            writer.setClickable(isClickable);
            writer.setFocusable(isClickable);
            int color = isClickable ? ThemeDelegate.getThemeColorAccent(context, context.getTheme())
                    : ThemeDelegate.getThemeColor(context, context.getTheme(), android.R.attr.textColorPrimary);
            writer.setTextColor(color);
        });
        // A null URL hides the writer-page button and clears its listener; otherwise the listener
        // captures the URL from this emission, so a later change replaces it.
        vm.userPageUrl.observe(owner, pageUrl -> {
            if (pageUrl == null) {
                this.writerPage.setVisibility(View.GONE);
                this.writerPage.setOnClickListener(null);
            } else {
                this.writerPage.setVisibility(View.VISIBLE);
                this.writerPage.setOnClickListener(v -> ReaderActivityDelegate.toWebViewForImport(getActivity(), pageUrl));
            }
        });
        // Registered after vm is assigned because every callback below calls into the view model.
        setupResultListener();
        setupEvent(owner);
    }

    /**
     * Confirm-dialog results are routed by requestCode, which is the string resource id that
     * showConfirmDialog also used as the title. A missing KEY_ITEM drops the result; the
     * writer-name update ignores params entirely.
     */
    private void setupResultListener() {
        CommonDialogFragment.resultListener(this, (requestCode, which, params) -> {
            if (requestCode == R.string.unset_favorite_writer) {
                FavoriteWriter item = (FavoriteWriter) SerializeUtil.get(params, "KEY_ITEM");
                if (item == null) {
                    return;
                }
                vm.onConfirmedUnsetFavoriteWriter(item);
            } else if (requestCode == R.string.unset_excluded_writer) {
                Excluded item = (Excluded) SerializeUtil.get(params, "KEY_ITEM");
                if (item == null) {
                    return;
                }
                vm.onConfirmedUnsetExcludedWriter(item);
            } else if (requestCode == R.string.novel_info_dialog_update_writer_name) {
                vm.onConfirmedUpdateWriterName();
            }
        });
        // Edit-dialog results use the title string id from showEditNoteDialog as requestCode, and
        // note is the text the user entered for the favorite or excluded entry.
        EditDialogFragment.resultListener(this, (requestCode, note, params) -> {
            if (R.string.favorite_writer == requestCode) {
                FavoriteWriter item = (FavoriteWriter) SerializeUtil.get(params, "KEY_ITEM");
                if (item == null) {
                    return;
                }
                vm.onEditedSetFavoriteNote(item, note);
            } else if (R.string.excluded_writer == requestCode) {
                Excluded item = (Excluded) SerializeUtil.get(params, "KEY_ITEM");
                if (item == null) {
                    return;
                }
                vm.onEditedSetExcludedNote(item, note);
            }
        });
    }

    /**
     * Each view-model event becomes one UI action: a snackbar, a nested dialog, a clipboard copy
     * or a new activity.
     */
    private void setupEvent(@NonNull LifecycleOwner owner) {
        Event.observe(vm.showGetUserIDError, owner, it -> {
            View view = getView();
            if (view == null) {
                return;
            }
            Snackbar.make(view, R.string.chapter_empty_message_loading, Snackbar.LENGTH_LONG).show();
        });
        // The item from the event travels as KEY_ITEM through the edit dialog and returns in its
        // result, where setupResultListener hands it back to the view model.
        Event.observe(vm.showSetFavoriteDialogEvent, owner, it -> {
            Bundle params = new Bundle();
            params.putSerializable("KEY_ITEM", it);
            showEditNoteDialog(params, R.string.favorite_writer, R.string.set_favorite_writer_confirm_message);
        });
        Event.observe(vm.showSetExcludeDialogEvent, owner, item -> {
            Bundle params = new Bundle(1);
            params.putSerializable("KEY_ITEM", item);
            showEditNoteDialog(params, R.string.excluded_writer, R.string.set_excluded_confirm_message);
        });
        Event.observe(vm.showConfirmUnsetFavoriteEvent, owner, item -> {
            Bundle params = new Bundle(1);
            params.putSerializable("KEY_ITEM", item);
            showConfirmDialog(params, R.string.unset_favorite_writer, getString(R.string.novel_info_dialog_unset_favorite_writer_confirm_message));
        });
        Event.observe(vm.showConfirmUnsetExcludedEvent, owner, item -> {
            Bundle params = new Bundle(1);
            params.putSerializable("KEY_ITEM", item);
            showConfirmDialog(params, R.string.unset_excluded_writer, getString(R.string.unset_excluded_writer_confirm_message));
        });
        // The writer name is stored as a String under KEY_ITEM, but only the confirm message uses
        // it; the result handler calls onConfirmedUpdateWriterName without reading params.
        Event.observe(vm.showConfirmUpdateWriterNameEvent, owner, writerName -> {
            Bundle params = new Bundle(1);
            params.putString("KEY_ITEM", writerName);
            showConfirmDialog(params, R.string.novel_info_dialog_update_writer_name, getString(R.string.novel_info_dialog_update_writer_name_confirm_message, writerName));
        });
        Event.observe(vm.copyEvent, owner, items -> {
            View view = getView();
            if (view == null) {
                return;
            }
            // Items are joined one per line; copying title and URL gives two lines on the
            // clipboard.
            String text = StringUtil.join("\n", items);
            ClipboardUtil.copyToClipboard(getContext(), text);
            Snackbar.make(view, R.string.novel_info_dialog_copied, Snackbar.LENGTH_SHORT).show();
        });
        // Starts the search activity with the condition and the user ID from the event, skipped
        // when the fragment has no context.
        Event.observe(vm.moveToSearchEvent, owner, (SearchCondition condition, String userId) -> {
            Context context = getContext();
            if (context == null) {
                return;
            }
            ReaderActivityDelegate.startActivity(context, InstantSearchNovelActivity.provideIntent(condition, userId));
        });
    }

    /**
     * Each copy action is forwarded to the view model, which answers through copyEvent; returning
     * true consumes every click, including ids not matched here.
     */
    private void showTitlePopupMenu(@NonNull View v) {
        Context host = v.getContext();
        PopupMenu menu = new PopupMenu(host, v);
        menu.inflate(R.menu.novel_info_dialog_title_popup);
        menu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.action_copy_title) {
                vm.onActionCopyTitle();
            } else if (id == R.id.action_copy_url) {
                vm.onActionCopyURL();
            } else if (id == R.id.action_copy_title_and_url) {
                vm.onActionCopyTitleAndURL();
            }
            return true;
        });
        menu.show();
    }

    /**
     * Item visibility comes from the view model's state at the moment the menu opens, so a menu
     * left open does not update if that state changes.
     */
    private void showWriterPopupMenu(@NonNull View v) {
        Context host = v.getContext();
        PopupMenu menu = new PopupMenu(host, v);
        menu.inflate(R.menu.novel_info_dialog_writer_popup);
        Menu m = menu.getMenu();
        MenuUtil.visible(m, R.id.action_set_favorite, vm.setFavoriteEnabled());
        MenuUtil.visible(m, R.id.action_unset_favorite, vm.unsetFavoriteEnabled());
        MenuUtil.visible(m, R.id.action_set_exclude, vm.setExcludedEnabled());
        MenuUtil.visible(m, R.id.action_unset_exclude, vm.unsetExcludedEnabled());
        MenuUtil.visible(m, R.id.action_update_writer_name, vm.updateWriterNameEnabled());
        menu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.action_set_favorite) {
                vm.onActionSetFavorite();
            } else if (id == R.id.action_unset_favorite) {
                vm.onActionUnsetFavorite();
            } else if (id == R.id.action_set_exclude) {
                vm.onActionSetExclude();
            } else if (id == R.id.action_unset_exclude) {
                vm.onActionUnsetExclude();
            } else if (id == R.id.action_update_writer_name) {
                vm.onActionUpdateWriterName();
            }
            return true;
        });
        menu.show();
    }

    /**
     * requestCode is also used as the title text, which lets the edit-result handler tell favorite
     * notes from excluded notes by that id.
     */
    private void showEditNoteDialog(final Bundle extraParams, @StringRes int requestCode, @StringRes int messageId) {
        EditDialogFragment.show(this, requestCode, true, getString(requestCode), getString(messageId),
                getString(R.string.edit_note_hint), InputType.TYPE_CLASS_TEXT, 0, false, null, extraParams);
    }

    /**
     * The title string id doubles as the request code that setupResultListener switches on, so
     * each confirmation kind needs its own title string.
     */
    private void showConfirmDialog(final Bundle extraParams, @StringRes int requestCode, String message) {
        new CommonDialogFragment.Builder(this)
                .title(requestCode)
                .message(message)
                .requestCode(requestCode)
                .params(extraParams)
                .positive(R.string.ok)
                .negative(R.string.cancel)
                .show();
    }

    /**
     * which is the DialogInterface button constant of the pressed button, and data is the bean
     * that was passed to show.
     */
    public interface Callback {
        void onNovelInfoDialogClose(int which, @NonNull ListBean data);
    }
}

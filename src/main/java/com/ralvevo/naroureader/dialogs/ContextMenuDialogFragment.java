/*
 * Shows a context menu for either one list entry or a multi-selection of ids and returns the
 * chosen action as a fragment result. show() converts the ListBean and the menu items to byte
 * arrays and stores them with the ids as arguments. onCreateDialog decodes them and builds a
 * toolbar-titled layout holding a ListView backed by ContextMenuAdapter. A row click or an adapter
 * quick action writes the action id and quick tag into those same arguments, publishes them and
 * dismisses, and resultListener decodes them for a Callback.
 */
package com.ralvevo.naroureader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.adapters.ContextMenuAdapter;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.utils.SerializeUtil;

public class ContextMenuDialogFragment extends DialogFragment {
    private static final String KEY_SELECTED_ID = "KEY_SELECTED_ID";
    private static final String KEY_QUICK_TAG_ID = "KEY_QUICK_TAG_ID";
    private static final String KEY_LIST_BEAN = "KEY_LIST_BEAN";
    private static final String KEY_CONTEXT_MENU_ITEM = "KEY_CONTEXT_MENU_ITEM";
    private static final String KEY_IDS = "KEY_IDS";

    public interface Callback {
        /**
         * detail is null for a multi-selection; quickTagId is 0 when a plain row was clicked.
         */
        void onContextMenuItemClick(ListBean detail, long[] ids, int contextMenuId, int quickTagId);
    }

    public static void show(
            @NonNull Fragment fragment,
            @Nullable ListBean detail,
            @Nullable long[] ids,
            ContextMenuAdapter.ContextMenuItem[] items) {
        final Bundle args = new Bundle();
        if (detail != null) {
            detail.setSerializeStory(true);
            args.putByteArray(KEY_LIST_BEAN, SerializeUtil.toBytes(detail));
        }
        // Menu items travel as bytes in the arguments, so onCreateDialog can rebuild them whenever
        // the fragment is recreated from its arguments.
        args.putByteArray(KEY_CONTEXT_MENU_ITEM, SerializeUtil.toBytes(items));
        args.putLongArray(KEY_IDS, ids);
        NavigationUtil.show(fragment, ContextMenuDialogFragment.class, args);
    }

    public static void resultListener(@NonNull Fragment parentFragment, Callback callback) {
        // The result reuses the arguments from show(), so the ListBean and ids passed in come back
        // to the Callback together with the chosen action.
        NavigationUtil.setFragmentResultListener(parentFragment, ContextMenuDialogFragment.class,
                (requestKey, result) -> callback.onContextMenuItemClick(
                        (ListBean) SerializeUtil.fromBytes(result.getByteArray(KEY_LIST_BEAN)),
                        result.getLongArray(KEY_IDS),
                        result.getInt(KEY_SELECTED_ID),
                        result.getInt(KEY_QUICK_TAG_ID, 0)));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Context context = requireContext();
        final Bundle args = getArguments();
        if (args == null) {
            return NavigationUtil.getInvalidOperationDialog(context);
        }

        final ContextMenuAdapter.ContextMenuItem[] contextMenuItems =
                (ContextMenuAdapter.ContextMenuItem[]) SerializeUtil.fromBytes(args.getByteArray(KEY_CONTEXT_MENU_ITEM));
        // A menu with no items gives the invalid-operation dialog.
        if (contextMenuItems == null || contextMenuItems.length == 0) {
            return NavigationUtil.getInvalidOperationDialog(context);
        }

        final ListBean detail = (ListBean) SerializeUtil.fromBytes(args.getByteArray(KEY_LIST_BEAN));
        final long[] ids = args.getLongArray(KEY_IDS);
        // At least one target is required; past this check a null detail means ids is non-null,
        // which the multi-select title below relies on for ids.length.
        if (detail == null && ids == null) {
            return NavigationUtil.getInvalidOperationDialog(context);
        }

        // A single item shows its own title, a multi-selection shows the count
        final String title = detail != null ?
                detail.getTitle() :
                getString(R.string.list_context_menu_multi_select_title_format, ids.length);

        final FrameLayout container = new FrameLayout(context);
        // The toolbar layout is attached to the container, and the ListView is added to its
        // contentView further down.
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_toolbar, container, true);

        final ViewGroup contentView = view.findViewById(R.id.contentView);
        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(title);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Quick actions from the adapter carry their own tag, which is returned alongside the
        // action id.
        final ContextMenuAdapter.QuickActionCallback callback = (actionId, quickTag) -> {
            args.putInt(KEY_SELECTED_ID, actionId);
            args.putInt(KEY_QUICK_TAG_ID, quickTag);
            NavigationUtil.setFragmentResult(this, args);
            // dismiss() comes after setFragmentResult so the result is already published when the
            // dialog closes.
            dismiss();
        };
        final ContextMenuAdapter adapter = new ContextMenuAdapter(context, contextMenuItems, callback);
        final ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            // The adapter's item id is used as the menu action id, narrowed to int; the quick tag
            // is set to 0 so a row click never carries one.
            args.putInt(KEY_SELECTED_ID, (int) id);
            args.putInt(KEY_QUICK_TAG_ID, 0);
            NavigationUtil.setFragmentResult(this, args);
            dismiss();
        });
        contentView.addView(listView);

        builder.setView(container);
        return builder.create();
    }
}

/*
 * Shows a list of ListBean entries in a dialog, grouped under sticky section headers by each
 * entry's status flag, and reports the list back when the positive button is pressed. show packs
 * the list into a byte array in the argument bundle. onCreateDialog unpacks it into one array that
 * both the adapter and the item-click handler use, and the positive button posts that same
 * argument bundle as the fragment result. resultListener decodes the bytes again under the same
 * key and hands the list to Callback. Tapping a row opens that entry's URL for import, and the
 * toolbar's help item opens a help page.
 */
package com.ralvevo.naroureader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.activities.HelpActivity;
import com.ralvevo.naroureader.adapters.ListAdapter;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.customviews.StickyHeaderRecyclerView;
import com.ralvevo.naroureader.delegates.ReaderActivityDelegate;
import com.ralvevo.naroureader.utils.NavigationUtil;

import java.util.Arrays;
import java.util.List;

public class AlertDialogFragment extends DialogFragment implements Toolbar.OnMenuItemClickListener {
    private static final String KEY_LIST_BEAN = "KEY_LIST_BEAN";

    public static void show(Fragment fragment, List<ListBean> list) {
        Bundle bundle = new Bundle();
        // The list travels as one byte array, and both onCreateDialog and resultListener read it
        // back with ListBean.fromBytes under this same key.
        bundle.putByteArray(KEY_LIST_BEAN, ListBean.toBytes(ListBean.toArray(list)));

        NavigationUtil.show(fragment, AlertDialogFragment.class, bundle);
    }

    public static void resultListener(Fragment f, Callback callback) {
        NavigationUtil.setFragmentResultListener(f, AlertDialogFragment.class, (key, bundle) -> {
            // The result bundle is the dialog's own argument bundle, so the list is read from the
            // key that show wrote; if decoding yields null, the callback is not called.
            ListBean[] array = ListBean.fromBytes(bundle.getByteArray(KEY_LIST_BEAN));
            if (array != null) {
                callback.onAlertDialogPositiveClick(Arrays.asList(array));
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No dialog title bar is used because the title is set on the toolbar inside the custom
        // view.
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        Bundle argument = getArguments();
        if (argument == null) {
            return NavigationUtil.getInvalidOperationDialog(context);
        }

        ListBean[] array = ListBean.fromBytes(argument.getByteArray(KEY_LIST_BEAN));
        // A missing or empty list shows the invalid-operation dialog instead, so the adapter below
        // is only built with at least one entry.
        if (array == null || array.length == 0) {
            return NavigationUtil.getInvalidOperationDialog(context);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            AlertDialogAdapter adapter = new AlertDialogAdapter(context, array);
            // The position is an index into the same array the adapter displays, so tapping row 2
            // opens the URL of array[2].
            adapter.setOnItemClickListener(position -> {
                ListBean bean = array[position];
                ReaderActivityDelegate.toWebViewForImport(getActivity(), bean.getUrl());
            });

            FrameLayout frameLayout = new FrameLayout(context);
            // With attachToRoot true, inflate returns frameLayout itself, so the lookups below
            // search the inflated toolbar layout and the list ends up inside its contentView.
            View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_toolbar, frameLayout, true);
            ViewGroup flRoot = inflate.findViewById(R.id.contentView);
            Toolbar toolbar = inflate.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.novel_list_status_changed);
            toolbar.inflateMenu(R.menu.alert_dialog);
            toolbar.setOnMenuItemClickListener(this);

            RecyclerView recyclerView = new RecyclerView(context);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The decoration asks the adapter for header ids and header views, so rows with equal
            // getHeaderId values share one header.
            StickyHeaderRecyclerView.StickyHeaderItemDecoration listDecoration =
                    new StickyHeaderRecyclerView.StickyHeaderItemDecoration(context, adapter);
            recyclerView.addItemDecoration(listDecoration);
            recyclerView.setAdapter(adapter);
            flRoot.addView(recyclerView);

            builder.setView(frameLayout);
            // The positive button returns the whole argument list unchanged, not a selection, and
            // that list is what resultListener delivers.
            builder.setPositiveButton(R.string.alert_dialog_positive_button,  (dialog, which) -> {
                NavigationUtil.setFragmentResult(this, argument);
            });
            // The neutral button has no listener, so it closes the dialog without posting a
            // result.
            builder.setNeutralButton(R.string.alert_dialog_negative_button, null);

            return builder.create();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        // Only the help item is handled; opening help needs a context, and the click still counts
        // as consumed when none is attached.
        if (R.id.action_help == id) {
            Context context = getContext();
            if (context != null) {
                NavigationUtil.startActivity(
                        context,
                        HelpActivity.newIntent(context, context.getString(R.string.help_alert_uri)));
            }

            return true;
        }

        // Other menu items are left to further handling.
        return false;
    }

    public interface Callback {
        void onAlertDialogPositiveClick(List<ListBean> bean);
    }

    /**
     * Adapter over a fixed array that also serves the sticky-header decoration: header ids come
     * from each entry's status, and the header text is chosen from the same Status mapping.
     */
    private static class AlertDialogAdapter extends RecyclerView.Adapter<ViewHolder> implements StickyHeaderRecyclerView.StickyHeaderAdapter {
        private final LayoutInflater inflater;
        private final ListBean[] beans;

        private ListAdapter.OnItemClickListener mOnItemClickListener;

        AlertDialogAdapter(Context context, ListBean[] beans) {
            inflater = LayoutInflater.from(context);
            this.beans = beans;
        }

        public void setOnItemClickListener(ListAdapter.OnItemClickListener onItemClickListener) {
            mOnItemClickListener = onItemClickListener;
        }

        public ListBean getItem(int position) {
            // Returns null for positions past the end instead of throwing, so getHeaderId,
            // bindHeaderView and onBindViewHolder each handle a null entry.
            if (beans == null || beans.length <= position) {
                return null;
            }

            return beans[position];
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(inflater
                    .inflate(android.R.layout.simple_list_item_1, parent, false), mOnItemClickListener);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ListBean bean = getItem(position);
            holder.text.setText(bean == null ? null : bean.getTitle());
        }

        @Override
        public int getItemCount() {
            return beans.length;
        }

        @Override
        public long getHeaderId(int position) {
            // -1 is also the id of Status.NoHeader, so out-of-range positions and entries without
            // a known status fall into one group.
            if (getItemCount() <= position) {
                return -1L;
            }

            ListBean bean = getItem(position);
            if (bean == null) {
                return -1L;
            }

            // Two flags can map to one status and then share a header: flag "6" and flag "3" both
            // give Locked, whose id is 3.
            return Status.from(bean.getStatusFlg()).id;
        }

        @Nullable
        @Override
        public View newHeaderView(ViewGroup parent) {
            View inflate = inflater.inflate(R.layout.list_item_chapter_section, parent, false);
            return inflate;
        }

        @Override
        public void bindHeaderView(View view, int position, ViewGroup parent) {
            ListBean item = getItem(position);
            TextView titleView = view.findViewById(android.R.id.text1);

            String flg = item == null ? null : item.getStatusFlg();
            // NoHeader, which also covers a null entry, gets the empty string resource as its
            // header text.
            switch (Status.from(flg)) {
                case NoHeader:
                    titleView.setText(R.string.empty);
                    break;
                case Locked:
                    titleView.setText(R.string.novel_list_status_auto_lock);
                    break;
                case NoSearchResult:
                    titleView.setText(R.string.novel_list_status_no_search_result);
                    break;
                case NeedAgeAuth:
                    titleView.setText(R.string.novel_list_status_need_age_auth);
                    break;
                case Deleted:
                    titleView.setText(R.string.novel_list_status_deleted);
                    break;
            }
        }

        @Override
        public long getItemId(int position) {
            // Row positions serve as ids; the array reference is final and set once in the
            // constructor.
            return position;
        }

        private enum Status {
            NoHeader(-1),
            // ロック。
            Locked(3),
            // 存在しない。
            NoSearchResult(4),
            // 年齢制限。
            NeedAgeAuth(5),
            // 削除済み。
            Deleted(6);

            private final long id;

            Status(int id) {
                this.id = id;
            }

            /**
             * Maps a status flag string to a group, with two flag values per group; any other
             * value, including null, yields NoHeader because equals is called on the literal.
             */
            static Status from(String flag) {
                if ("7".equals(flag) || "4".equals(flag)) {
                    return NoSearchResult;
                } else if ("6".equals(flag) || "3".equals(flag)) {
                    return Locked;
                } else if ("8".equals(flag) || "5".equals(flag)) {
                    return NeedAgeAuth;
                } else if ("9".equals(flag) || "a".equals(flag)) {
                    return Deleted;
                }

                return NoHeader;
            }
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView text;

        ViewHolder(@NonNull View itemView, ListAdapter.OnItemClickListener listener) {
            super(itemView);

            text = itemView.findViewById(android.R.id.text1);
            // The position is read at click time, so a reused row reports the index it currently
            // shows.
            itemView.setOnClickListener(v -> listener.onItemClick(getAbsoluteAdapterPosition()));
        }
    }
}

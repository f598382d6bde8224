/*
 * Shows a list of filter conditions that the user picks from, with an optional search box. The
 * arguments carry a SelectFilterConditionState from which the view model is built. The view model
 * supplies the title, the flags, a cursor of rows and a progress state, and receives the query
 * text and the picked row. The ordering is deliberate: onCreateDialog builds the views, and
 * onCreateView returns that same container so that onViewCreated runs and binds the view model to
 * the fragment's view lifecycle. A tapped row becomes a FilterSubBean. The view model answers
 * through positiveCloseEvent, whose state is posted as the fragment result and unpacked for the
 * parent's Callback by resultListener.
 */
package com.ralvevo.naroureader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.adapters.CursorRecyclerViewAdapter;
import com.ralvevo.naroureader.adapters.ListAdapter;
import com.ralvevo.naroureader.beans.FilterSubBean;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.utils.ProgressVisibilityManager;
import com.ralvevo.naroureader.viewmodel.SelectFilterConditionState;
import com.ralvevo.naroureader.viewmodel.SelectFilterConditionViewModel;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;
import com.ralvevo.naroureader.viewmodel.VMState;

public class SelectFilterConditionDialogFragment extends DialogFragment {
    public static void show(Fragment parentFragment, SelectFilterConditionState state) {
        Bundle args = new Bundle();
        args.putSerializable("KEY_STATE_HOLDER", state);
        NavigationUtil.show(parentFragment, SelectFilterConditionDialogFragment.class, args);
    }

    public static void resultListener(Fragment parentFragment, Callback callback) {
        NavigationUtil.setFragmentResultListener(parentFragment, SelectFilterConditionDialogFragment.class, (requestKey, result) -> {
            // The result bundle is the one built by state.toBundle in onViewCreated.
            callback.onPositiveClose((SelectFilterConditionState) VMState.fromBundle(result));
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    private ViewGroup parent;

    /**
     * Built in onViewCreated, so it is null during onCreateDialog.
     */
    protected SelectFilterConditionViewModel vm;

    private Toolbar toolbar;
    private MenuItem actionSearch;
    private RecyclerView listView;
    private ProgressVisibilityManager progressManager;
    protected SelectFilterConditionAdapter adapter;

    /**
     * Empty text is passed as null, so the view model receives null rather than "" when the query
     * is cleared.
     */
    private final SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submission to SearchView's default handling; filtering
            // already happens as the text changes.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            if (TextUtils.isEmpty(newText))
                vm.onQueryTextChange(null);
            else
                vm.onQueryTextChange(newText);
            return true;
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        // Without a valid state bundle, an error dialog is shown and none of the fields below are
        // set.
        if (!VMState.isValidBundle(getArguments(), SelectFilterConditionState.class)) {
            return NavigationUtil.getInvalidOperationDialog(context);
        }
        // Kept in a field so that onCreateView can return it as the fragment's view.
        parent = new FrameLayout(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.dialog_toolbar, parent, true);
        ViewGroup contentView = root.findViewById(R.id.contentView);
        toolbar = root.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.toolbar_dialog);
        Menu menu = toolbar.getMenu();
        actionSearch = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) actionSearch.getActionView();
        searchView.setOnQueryTextListener(onQueryTextListener);

        View content = inflater.inflate(R.layout.dialog_searchable_list, contentView, true);
        listView = content.findViewById(android.R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        listView.setLayoutManager(layoutManager);
        listView.addItemDecoration(new DividerItemDecoration(context, layoutManager.getOrientation()));
        ProgressBar progressBar = content.findViewById(android.R.id.progress);
        TextView emptyView = content.findViewById(android.R.id.empty);
        progressManager = new ProgressVisibilityManager(listView, progressBar, emptyView);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(parent);
        // Both buttons only dismiss. A result is posted solely through a row click and the view
        // model's close event.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the dialog's own container gives the fragment a view lifecycle, which
        // onViewCreated and its LiveData observers rely on.
        return parent;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        vm = StatefulViewModelProvider.get(this, SelectFilterConditionViewModel.class, getArguments());
        toolbar.setTitle(vm.title);
        // The search action appears only when the view model marks the list searchable.
        actionSearch.setVisible(vm.isSearchable);

        // The lambda reads the adapter field when a row is clicked, after the assignment has
        // completed. Rows outside the cursor yield null and are ignored.
        adapter = new SelectFilterConditionAdapter(position -> {
            FilterSubBean filterSubBean = adapter.toFilterSubBean(position);
            if (filterSubBean != null)
                vm.onPositiveClose(filterSubBean);
        });

        listView.setAdapter(adapter);

        LifecycleOwner lifecycleOwner = getViewLifecycleOwner();
        vm.progressShown.observe(lifecycleOwner, progressManager::setState);
        // Each new cursor from the view model replaces the adapter's cursor, which also resolves
        // the column indexes.
        vm.items.observe(lifecycleOwner, adapter::swapCursor);
        // The close event carries the updated state. It is posted back as a bundle, and then the
        // dialog is closed.
        Event.observe(vm.positiveCloseEvent, lifecycleOwner, (data) -> {
            SelectFilterConditionState state = (SelectFilterConditionState) data;
            NavigationUtil.setFragmentResult(this, state.toBundle());
            dismissAllowingStateLoss();
        });
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog and so creates its buttons; getButton must come after it.
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null)
            return;
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        if (positiveButton != null)
            positiveButton.setVisibility(vm.isShowOkButton ? View.VISIBLE : View.GONE);
    }

    public interface Callback {
        void onPositiveClose(SelectFilterConditionState state);
    }

    /**
     * Binds cursor rows with the columns "entry" (the shown text), "value" and "subKey". The
     * indexes stay -1 until a non-empty cursor arrives.
     */
    private static class SelectFilterConditionAdapter extends CursorRecyclerViewAdapter<ConditionViewHolder> {
        private int mEntryIndex = -1;
        private int mValueIndex = -1;
        private int mSubKeyIndex = -1;
        private final ListAdapter.OnItemClickListener mOnItemClickListener;

        public SelectFilterConditionAdapter(ListAdapter.OnItemClickListener onItemClickListener) {
            mOnItemClickListener = onItemClickListener;
        }

        @Override
        public ConditionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            return new ConditionViewHolder(view, mOnItemClickListener);
        }

        @Override
        public void onBindViewHolder(ConditionViewHolder viewHolder, Cursor cursor) {
            viewHolder.text1.setText(cursor.getString(mEntryIndex));
        }

        @Override
        public long getItemId(int position) {
            Cursor item = getItem(position);
            if (item == null)
                return position;
            // Row IDs are the hash of the entry text, so rows with equal text share an ID. The
            // position is used when there is no row.
            return item.getString(mEntryIndex).hashCode();
        }

        @Override
        public synchronized Cursor swapCursor(Cursor cursor) {
            // Column indexes are resolved once, from the first non-empty cursor
            if (cursor != null && cursor.moveToFirst()) {
                if (mEntryIndex < 0) {
                    mEntryIndex = cursor.getColumnIndex("entry");
                    mValueIndex = cursor.getColumnIndex("value");
                    mSubKeyIndex = cursor.getColumnIndex("subKey");
                }
            }
            // Hands the cursor to the superclass and returns what it returns.
            return super.swapCursor(cursor);
        }

        /**
         * Returns null when the position is at or past the item count, or when there is no row.
         * Otherwise it copies the row's value and subKey into a new bean.
         */
        public FilterSubBean toFilterSubBean(int position) {
            if (getItemCount() <= position)
                return null;
            Cursor item = getItem(position);
            if (item == null || item.getPosition() < 0) return null;
            FilterSubBean bean = new FilterSubBean();
            bean.setCondition(item.getString(mValueIndex));
            bean.setSubKey(item.getString(mSubKeyIndex));
            return bean;
        }
    }

    public static class ConditionViewHolder extends RecyclerView.ViewHolder {
        TextView text1;

        ConditionViewHolder(View view, final ListAdapter.OnItemClickListener onItemClickListener) {
            super(view);
            text1 = view.findViewById(android.R.id.text1);

            view.setOnClickListener(currentView -> {
                if (onItemClickListener != null) {
                    // Reports the holder's absolute adapter position to the listener;
                    // toFilterSubBean then bounds-checks it against the item count.
                    onItemClickListener.onItemClick(getAbsoluteAdapterPosition());
                }
            });
        }
    }
}

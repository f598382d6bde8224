/*
 * Shows a list of tagged novels filtered by a search query, with a search box and an add action
 * that sit either in the fragment's own sub-toolbar or in the activity's options menu, depending
 * on vm.isShowToolbar. The fragment-scoped TagSearchViewModel holds the query, items, title,
 * visibility and progress state. The view forwards clicks and typed text to it and renders its
 * LiveData. The activity-scoped TagListParentViewModel's selection is pushed into it, and its
 * items reach the adapter as a cursor.
 */
package com.ralvevo.naroureader.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.adapters.TaggedNovelsAdapter;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.delegates.ActionBarDelegate;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.MenuUtil;
import com.ralvevo.naroureader.utils.ProgressVisibilityManager;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;
import com.ralvevo.naroureader.viewmodel.TagListParentViewModel;
import com.ralvevo.naroureader.viewmodel.TagSearchViewModel;

public class TagSearchFragment extends Fragment {

    /**
     * Outer container whose visibility follows vm.shown; when not shown it becomes GONE, so it
     * takes no layout space.
     */
    private ViewGroup root;
    private TagSearchViewModel vm;
    private ProgressVisibilityManager progressManager;
    /**
     * Add item from whichever menu ensureMenuItem last ran on; the actionAddShown observer reads
     * this field, so visibility updates go to the latest menu.
     */
    private MenuItem menuItemAdd;
    private TaggedNovelsAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_toolbar_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without an activity there is no action bar or parent view model to bind, so the fragment
        // drops its options menu and leaves everything unbound.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            setHasOptionsMenu(false);
            return;
        }
        ActionBarDelegate actionBar = new ActionBarDelegate(activity);

        // vm must be set before initView, which reads isShowToolbar and passes vm to the adapter
        // callback and the menu setup.
        vm = StatefulViewModelProvider.get(this, TagSearchViewModel.class, getArguments());
        TagListParentViewModel parentVm =
                StatefulViewModelProvider.get(activity, TagListParentViewModel.class);
        initView(view);

        LifecycleOwner owner = getViewLifecycleOwner();
        // Observers use the view lifecycle, so they stop when the view is destroyed and are added
        // again with the next view.
        parentVm.selection.observe(owner, vm::onSetSelection);
        // The activity title is driven only when there is no sub-toolbar, which shows its own
        // fixed title instead.
        if (!vm.isShowToolbar) {
            vm.title.observe(owner, actionBar::setTitle);
        }
        vm.shown.observe(owner, shown -> root.setVisibility(shown ? View.VISIBLE : View.GONE));
        vm.progressShown.observe(owner, progressManager::setState);
        vm.items.observe(owner, adapter::swapCursor);
        Event.observe(vm.notifyItemChangedEvent, owner, position -> {
            // A negative position refreshes every item.
            if (position >= 0) {
                adapter.notifyItemChanged(position);
            } else {
                // For example, with 5 items a position of -1 refreshes positions 0 through 4.
                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            }
        });

        // The options menu is used only in the no-sub-toolbar case, so the search and add actions
        // appear in exactly one place.
        setHasOptionsMenu(!vm.isShowToolbar);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.tag_search, menu);
        ensureMenuItem(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Both the options menu and the sub-toolbar click listener land here, so either route
        // reaches vm.onActionAdd.
        if (item.getItemId() == R.id.action_add_novel) {
            vm.onActionAdd();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView(@NonNull View parent) {
        root = parent.findViewById(R.id.root);
        RecyclerView list = parent.findViewById(android.R.id.list);
        Toolbar subToolbar = parent.findViewById(R.id.sub_toolbar);
        TextView empty = parent.findViewById(android.R.id.empty);
        ProgressBar progress = parent.findViewById(android.R.id.progress);

        if (vm.isShowToolbar) {
            subToolbar.inflateMenu(R.menu.tag_search);
            Menu menu = subToolbar.getMenu();
            ensureMenuItem(menu);
            subToolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
            subToolbar.setVisibility(View.VISIBLE);
            subToolbar.setTitle(R.string.tag_search);
        }

        empty.setText(R.string.tag_no_search_result);

        // Switches among the list, the progress bar and the empty text as vm.progressShown
        // changes.
        progressManager = new ProgressVisibilityManager(list, progress, empty);

        adapter = new TaggedNovelsAdapter(new TaggedNovelsAdapter.Callback() {
            @Override
            public boolean isChecked(@NonNull ListBean novel) {
                return vm.isChecked(novel);
            }

            @Override
            public void onItemClick(@NonNull TaggedNovelsAdapter.ViewHolder holder) {
                // Click and long click both pass the novel and its absolute adapter position to
                // the same view model handler.
                vm.onListItemClick(holder.novel, holder.getAbsoluteAdapterPosition());
            }

            @Override
            public void onItemLongClick(@NonNull TaggedNovelsAdapter.ViewHolder holder) {
                vm.onListItemClick(holder.novel, holder.getAbsoluteAdapterPosition());
            }
        });

        Context context = parent.getContext();
        LinearLayoutManager lm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(lm);
        list.addItemDecoration(new DividerItemDecoration(context, lm.getOrientation()));
        list.setAdapter(adapter);
    }

    /**
     * Sets up the search view and the add item in the given menu, whether options menu or
     * sub-toolbar; it can run again when the menu is rebuilt.
     */
    private void ensureMenuItem(@NonNull Menu menu) {
        MenuItem menuItemSearch = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) menuItemSearch.getActionView();
        searchView.setQueryHint(getString(R.string.tag_edit_search_hint));

        menuItemAdd = menu.findItem(R.id.action_add_novel);
        // Earlier observers are removed first, so each rebuild leaves one observer and visibility
        // is not applied twice.
        vm.actionAddShown.removeObservers(getViewLifecycleOwner());
        vm.actionAddShown.observe(getViewLifecycleOwner(),
                shown -> MenuUtil.visible(menuItemAdd, shown));

        // The saved query is restored before the listener is attached, so setQuery does not echo
        // it back into the view model.
        String query = vm.query();
        searchView.setQuery(query, false);
        if (TextUtils.isEmpty(query)) {
            searchView.setIconified(true);
        } else {
            // A non-empty query keeps the box expanded to show it, but focus is cleared so the
            // field is not focused on restore.
            searchView.setIconified(false);
            searchView.clearFocus();
        }
        searchView.setOnQueryTextListener(mOnQueryTextListener);
    }

    private final SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to the SearchView's default handling; filtering
            // already happens on each text change.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Empty text is sent as null, so a cleared search always reaches the view model as one
            // value.
            if (TextUtils.isEmpty(newText)) {
                vm.onQueryTextChange(null);
            } else {
                vm.onQueryTextChange(newText);
            }
            return true;
        }
    };
}

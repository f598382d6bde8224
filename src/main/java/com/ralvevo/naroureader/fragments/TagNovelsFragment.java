/*
 * Shows the novels for the selection held by the activity-scoped TagListParentViewModel. Each
 * selection change is forwarded to TagNovelsViewModel.onSetSelection, whose LiveData then drive
 * the whole panel's visibility, the progress state, the list cursor and the delete item's
 * visibility. Like the tag list, the delete menu lives on the fragment's own sub toolbar when
 * isShowToolbar is set, or in the host options menu otherwise. Both routes dispatch through
 * onOptionsItemSelected.
 */
package com.ralvevo.naroureader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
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
import com.ralvevo.naroureader.viewmodel.TagNovelsViewModel;

public class TagNovelsFragment extends Fragment {
    private TagNovelsViewModel vm;
    /**
     * Outer container of the layout, shown or hidden as a whole by vm.shown.
     */
    private ViewGroup root;
    private TaggedNovelsAdapter adapter;
    private ProgressVisibilityManager progressManager;
    private MenuItem menuItemDelete;

    @NonNull
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_toolbar_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final var activity = getActivity();
        // Without an activity no shared view model exists, so setup stops and the options menu
        // stays off.
        if (activity == null) {
            setHasOptionsMenu(false);
            return;
        }

        final var actionBar = new ActionBarDelegate(activity);

        vm = StatefulViewModelProvider.get(this, TagNovelsViewModel.class, getArguments());
        // Activity-scoped, as in TagListFragment, which is where selections are pushed in.
        final var avm = StatefulViewModelProvider.get(activity, TagListParentViewModel.class);

        // initView reads vm.isShowToolbar, so the view model must be assigned before this call.
        initView(view);

        final var viewLifecycleOwner = getViewLifecycleOwner();

        // Each selection emitted by the parent view model is passed on unchanged.
        avm.selection.observe(viewLifecycleOwner, selection -> vm.onSetSelection(selection));

        // Without its own toolbar, the activity title is set at once and then follows vm.title.
        if (!vm.isShowToolbar) {
            ActionBarDelegate.setTitle(getActivity(), R.string.navi_tag_edit);
            vm.title.observe(viewLifecycleOwner, actionBar::setTitle);
        }

        // GONE rather than INVISIBLE, so a hidden panel takes no layout space.
        vm.shown.observe(viewLifecycleOwner, shown -> root.setVisibility(shown ? View.VISIBLE : View.GONE));
        vm.progressShown.observe(viewLifecycleOwner, progressManager::setState);
        // Items arrive as a cursor, which the adapter swaps in.
        vm.items.observe(viewLifecycleOwner, adapter::swapCursor);
        Event.observe(vm.notifyItemChangedEvent, viewLifecycleOwner, item -> {
            // A negative value refreshes every row, for example -1 with 5 rows gives
            // notifyItemRangeChanged(0, 5).
            if (item >= 0) {
                adapter.notifyItemChanged(item);
            } else {
                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            }
        });

        // The options menu is used only when the fragment has no toolbar of its own.
        setHasOptionsMenu(vm.isShowToolbar ? false : true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        inflater.inflate(getToolbarMenuResId(), menu);
        ensureMenuItem(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            vm.onActionDelete();
            return true;
        }

        // Ids not matched above are left to other handlers.
        return super.onOptionsItemSelected(item);
    }

    private void initView(@NonNull final View view) {
        root = view.findViewById(R.id.root);

        final var recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        // Looked up in both modes, because the logo below is set whether or not the toolbar is
        // shown.
        final var toolbar = (Toolbar) view.findViewById(R.id.sub_toolbar);
        final var textView = (TextView) view.findViewById(android.R.id.empty);
        final var progressBar = (ProgressBar) view.findViewById(android.R.id.progress);

        if (vm.isShowToolbar) {
            toolbar.inflateMenu(getToolbarMenuResId());
            ensureMenuItem(toolbar.getMenu());

            toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setTitle(R.string.tag_tagged);
        }

        textView.setText(R.string.tag_no_tagged);

        progressManager = new ProgressVisibilityManager(recyclerView, progressBar, textView);

        toolbar.setLogo(R.drawable.ic_local_offer_light_24dp);

        adapter = new TaggedNovelsAdapter(new TaggedNovelsAdapter.Callback() {
            @Override
            public boolean isChecked(@NonNull final ListBean item) {
                return vm.isChecked(item);
            }

            @Override
            public void onItemClick(@NonNull final TaggedNovelsAdapter.ViewHolder holder) {
                vm.onListItemClick(holder.novel, holder.getAbsoluteAdapterPosition());
            }

            @Override
            public void onItemLongClick(@NonNull final TaggedNovelsAdapter.ViewHolder holder) {
                vm.onListItemClick(holder.novel, holder.getAbsoluteAdapterPosition());
            }
        });

        final var context = view.getContext();
        final var layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, layoutManager.getOrientation()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Replaces the observer on each call, so it targets the latest menu.
     */
    private void ensureMenuItem(@NonNull final Menu menu) {
        // The delete item is the only menu item this fragment tracks.
        menuItemDelete = menu.findItem(R.id.action_delete);

        vm.actionDeleteShown.removeObservers(getViewLifecycleOwner());
        vm.actionDeleteShown.observe(getViewLifecycleOwner(), visible -> MenuUtil.visible(menuItemDelete, visible));
    }

    @MenuRes
    private int getToolbarMenuResId() {
        // Both the sub toolbar and the options menu inflate this one resource.
        return R.menu.tag_novels;
    }
}

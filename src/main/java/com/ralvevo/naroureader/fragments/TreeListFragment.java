/*
 * Hosts one list screen whose kind (bookmarks, filters or tags) is chosen by the runtime type of
 * the state posted to the activity-scoped TreeListActivityViewModel's args. Each emission turns
 * the state into a Bundle and builds a fragment-scoped view model from it, along with a matching
 * adapter, empty text and title. Items, progress and title flow from that view model into the
 * shared RecyclerView, progress manager and action bar. A chosen entry goes back through
 * avm.setResult as a new state of the same kind. Back presses reach the view model while its
 * goBackEnable is on.
 */
package com.ralvevo.naroureader.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.LifecycleManagedBackPressedCallback;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.adapters.BookmarkListAdapter;
import com.ralvevo.naroureader.adapters.FilterListAdapter;
import com.ralvevo.naroureader.adapters.TagListAdapter;
import com.ralvevo.naroureader.delegates.ActionBarDelegate;
import com.ralvevo.naroureader.delegates.ReaderActivityDelegate;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.ProgressVisibilityManager;
import com.ralvevo.naroureader.viewmodel.BookmarkListState;
import com.ralvevo.naroureader.viewmodel.BookmarkListViewModel;
import com.ralvevo.naroureader.viewmodel.FilterListState;
import com.ralvevo.naroureader.viewmodel.FilterListViewModel;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;
import com.ralvevo.naroureader.viewmodel.TagListState;
import com.ralvevo.naroureader.viewmodel.TagListViewModel;
import com.ralvevo.naroureader.viewmodel.TreeListActivityViewModel;

public class TreeListFragment extends Fragment {
    /**
     * Shared by all three list kinds; each setup rewrites its text.
     */
    private TextView empty;
    /**
     * Activity-scoped view model that supplies the args and receives the selected result.
     */
    private TreeListActivityViewModel avm;
    private ProgressVisibilityManager progressManager;
    private ActionBarDelegate actionBar;
    /**
     * Shared by all three list kinds; each setup replaces its adapter.
     */
    private RecyclerView recyclerView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tree_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();
        // Without an activity there is no shared view model or action bar, so nothing is bound.
        if (activity == null) return;

        avm = StatefulViewModelProvider.get(activity, TreeListActivityViewModel.class);
        actionBar = new ActionBarDelegate(activity);

        recyclerView = view.findViewById(android.R.id.list);
        ProgressBar progress = view.findViewById(android.R.id.progress);
        empty = view.findViewById(android.R.id.empty);
        // The manager switches among the list, progress bar and empty text as each view model's
        // progressShown changes.
        progressManager = new ProgressVisibilityManager(recyclerView, progress, empty);

        Context context = recyclerView.getContext();
        LinearLayoutManager lm = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(lm);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, lm.getOrientation()));

        // All observers and the back callback below use the view lifecycle, so they end with this
        // view.
        LifecycleOwner owner = getViewLifecycleOwner();
        avm.args.observe(owner, args -> {
            Bundle state = args.toBundle();
            // Dispatch is by runtime type; args of none of these three types set up nothing and
            // leave the list without an adapter.
            if (args instanceof BookmarkListState) {
                setupBookmarkList(owner, state);
            } else if (args instanceof FilterListState) {
                setupFilterList(owner, state);
            } else if (args instanceof TagListState) {
                setupTagList(owner, state);
            }
        });
    }

    /**
     * A null title falls back to the given string resource; for example, a null title in the
     * bookmark list shows the navi_bookmark string.
     */
    private void setTitle(@Nullable String title, int defaultTitleRes) {
        if (title == null) {
            title = getString(defaultTitleRes);
        }
        actionBar.setTitle(title);
    }

    private void setupBookmarkList(@NonNull LifecycleOwner owner, @Nullable Bundle state) {
        // Gets the view model scoped to this fragment, passing the args bundle as its state.
        BookmarkListViewModel vm =
                StatefulViewModelProvider.get(this, BookmarkListViewModel.class, state);

        BookmarkListAdapter adapter = new BookmarkListAdapter(false, new BookmarkListAdapter.Callback() {
            @Override
            public void onItemClick(@NonNull BookmarkListAdapter.ViewHolder holder) {
                vm.onListItemClick(holder.item, holder.getAbsoluteAdapterPosition());
            }
        });
        // Replaces any earlier adapter on the shared list, so the latest args decide what is
        // shown.
        recyclerView.setAdapter(adapter);
        empty.setText(R.string.bookmark_list_empty);

        vm.items.observe(owner, adapter::swapItems);
        vm.progressShown.observe(owner, progressManager::setState);
        vm.title.observe(owner, title -> setTitle(title, R.string.navi_bookmark));

        Event.observe(vm.showBookmarkEditorEvent, owner, bookmark -> {
            // A no-bookmark value sends no result; a real bookmark goes back wrapped in a
            // BookmarkListState.
            if (bookmark.isNoBookmark()) return;
            avm.setResult(new BookmarkListState(bookmark));
        });

        // The callback is built with false and then switched by goBackEnable, so back presses
        // reach vm.onBackPressed only while the view model allows going back.
        LifecycleManagedBackPressedCallback onBackPressedCallback =
                new LifecycleManagedBackPressedCallback(false) {
                    @Override
                    public void handleOnBackPressed() {
                        vm.onBackPressed();
                    }
                };
        // Registered against the view owner, so the callback shares the view's lifecycle.
        ReaderActivityDelegate.addBackPressedCallback(getActivity(), owner, onBackPressedCallback);
        vm.goBackEnable.observe(owner, onBackPressedCallback::setActive);
    }

    private void setupFilterList(@NonNull LifecycleOwner owner, @Nullable Bundle state) {
        // Same pattern as the bookmark list: a fragment-scoped view model built from the args
        // bundle.
        FilterListViewModel vm =
                StatefulViewModelProvider.get(this, FilterListViewModel.class, state);

        FilterListAdapter adapter = new FilterListAdapter(false, new FilterListAdapter.Callback() {
            @Override
            public void onItemClick(@NonNull FilterListAdapter.ViewHolder holder) {
                vm.onListItemClick(holder.item, holder.getAbsoluteAdapterPosition());
            }
        });
        // Replaces any earlier adapter on the shared list with the filter adapter.
        recyclerView.setAdapter(adapter);
        empty.setText(R.string.filter_empty);

        vm.items.observe(owner, adapter::swapItems);
        vm.progressShown.observe(owner, progressManager::setState);
        vm.title.observe(owner, title -> setTitle(title, R.string.navi_filter));

        Event.observe(vm.filterSelectedEvent, owner, filter -> {
            // A no-filter value sends no result; a real filter goes back as a FilterListState
            // built with true.
            if (filter.isNoFilter()) return;
            avm.setResult(new FilterListState(true, filter));
        });

        LifecycleManagedBackPressedCallback onBackPressedCallback =
                new LifecycleManagedBackPressedCallback(false) {
                    @Override
                    public void handleOnBackPressed() {
                        vm.onBackPressed();
                    }
                };
        // Each setup registers its own callback, bound to its own view model.
        ReaderActivityDelegate.addBackPressedCallback(getActivity(), owner, onBackPressedCallback);
        // Keeps the callback active only while the filter view model allows going back.
        vm.goBackEnable.observe(owner, onBackPressedCallback::setActive);
    }

    private void setupTagList(@NonNull LifecycleOwner owner, @Nullable Bundle state) {
        // Same pattern again, with the tag view model built from the args bundle.
        TagListViewModel vm =
                StatefulViewModelProvider.get(this, TagListViewModel.class, state);

        TagListAdapter adapter = new TagListAdapter(false, false,
                new TagListAdapter.Callback() {
                    @Override
                    public void onItemClick(@NonNull TagListAdapter.ViewHolder holder) {
                        vm.onListItemClick(holder.item, holder.getAbsoluteAdapterPosition());
                    }
                });
        recyclerView.setAdapter(adapter);
        // The empty text is set per kind because the TextView is shared.
        empty.setText(R.string.tag_empty);

        vm.items.observe(owner, adapter::swapItems);
        vm.progressShown.observe(owner, progressManager::setState);
        vm.title.observe(owner, title -> setTitle(title, R.string.navi_tag));

        Event.observe(vm.tagSelectedEvent, owner, tag -> {
            // A no-tag value sends no result; a real tag goes back as a TagListState built with
            // false.
            if (tag.isNoTag()) return;
            avm.setResult(new TagListState(false, tag));
        });

        LifecycleManagedBackPressedCallback onBackPressedCallback =
                new LifecycleManagedBackPressedCallback(false) {
                    @Override
                    public void handleOnBackPressed() {
                        vm.onBackPressed();
                    }
                };
        ReaderActivityDelegate.addBackPressedCallback(getActivity(), owner, onBackPressedCallback);
        // Keeps the callback active only while the tag view model allows going back.
        vm.goBackEnable.observe(owner, onBackPressedCallback::setActive);
    }
}

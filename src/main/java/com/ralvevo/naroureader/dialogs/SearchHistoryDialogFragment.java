/*
 * Lists saved search conditions so the user can rerun one, pin or unpin it, delete it, or drag
 * pinned entries to reorder them. setupList loads the conditions once. That same List instance is
 * shared by the adapter, the drag callback and the popup-menu handlers. Each of them changes it,
 * persists it with SearchCondition.update, then tells the adapter what changed. Tapping an entry
 * posts it as the fragment result, which resultListener passes to the Callback. Dragging is
 * started only from an entry's pin handle, never by long press.
 */
package com.ralvevo.naroureader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.utils.ApiUtil;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.utils.SearchCondition;
import com.ralvevo.naroureader.utils.SerializeUtil;

import java.util.Arrays;
import java.util.List;

public class SearchHistoryDialogFragment extends DialogFragment {

    /**
     * Assigned in setupList; the drag callback and the menu handlers read it, and they can only
     * run after setup has finished.
     */
    private SearchHistoryAdapter adapter;

    public interface Callback {
        void onSearchHistoryDialogPositiveClose(SearchCondition item);
    }

    public static void show(Fragment fragment) {
        // No arguments are needed because the history is loaded from SearchCondition when the
        // dialog is built.
        NavigationUtil.show(fragment, SearchHistoryDialogFragment.class, null);
    }

    public static void resultListener(Fragment fragment, Callback callback) {
        NavigationUtil.setFragmentResultListener(fragment, SearchHistoryDialogFragment.class, (requestKey, result) -> {
            callback.onSearchHistoryDialogPositiveClose(
                    (SearchCondition)SerializeUtil.get(result, "KEY_NAROU_API_SEARCH_MANAGER")
            );
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        ViewGroup viewGroup = new FrameLayout(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.fragment_toolbar_list, viewGroup, false);
        viewGroup.addView(contentView);

        setupList(context, contentView);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.search_history_dialog_title);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setView(viewGroup);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    private void setupList(final Context context, View contentView) {
        final TextView empty = contentView.findViewById(android.R.id.empty);
        empty.setText(R.string.search_history_dialog_empty);

        RecyclerView view = contentView.findViewById(android.R.id.list);

        // Drag is allowed up and down; swipe directions are 0, so swiping never happens and
        // onSwiped stays empty.
        ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
                // A move is accepted only onto a pinned entry, so a dragged item cannot be dropped
                // among unpinned ones.
                if (!(target instanceof ViewHolder)) {
                    return false;
                }
                ViewHolder targetHolder = (ViewHolder) target;
                if (!targetHolder.item.pinned) {
                    return false;
                }
                int from = source.getAbsoluteAdapterPosition();
                int to = target.getAbsoluteAdapterPosition();
                // The priorities are swapped and saved first, and then the adapter is told about
                // the move so the screen follows the stored order.
                adapter.swapItems(from, to);
                adapter.notifyItemMoved(from, to);
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Dragging starts only through onHandleTouch calling startDrag on the pin handle.
                return false;
            }
        });

        helper.attachToRecyclerView(view);

        List<SearchCondition> histories = SearchCondition.loads();
        // The empty text is set here from the list as loaded, and again after each delete.
        empty.setVisibility(histories.isEmpty() ? View.VISIBLE : View.GONE);
        adapter = new SearchHistoryAdapter(context, histories, new SearchHistoryCallback() {
            @Override
            public void onItemClick(ViewHolder holder) {
                Bundle result = new Bundle();
                result.putSerializable("KEY_NAROU_API_SEARCH_MANAGER", holder.item);
                NavigationUtil.setFragmentResult(SearchHistoryDialogFragment.this, result);
                // The result has already been posted, and dismissAllowingStateLoss closes the
                // dialog even if its state has already been saved.
                dismissAllowingStateLoss();
            }

            @Override
            public void onHandleTouch(ViewHolder holder) {
                // This runs on every touch event that reaches the handle, so a drag starts as soon
                // as it is touched.
                helper.startDrag(holder);
            }

            @Override
            public void onOverflowClick(View view, SearchCondition item) {
                PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
                popupMenu.inflate(R.menu.search_history);
                Menu menu = popupMenu.getMenu();
                MenuItem pinned = menu.findItem(R.id.action_pinned);
                // Only one of Pin and Unpin is visible, matching the item's current state.
                pinned.setVisible(!item.pinned);
                MenuItem unpinned = menu.findItem(R.id.action_unpinned);
                unpinned.setVisible(item.pinned);
                popupMenu.setOnMenuItemClickListener((menuItem -> {
                    int id = menuItem.getItemId();
                    if (id == R.id.action_pinned) {
                        // The item's current index becomes its priority, so pinning an item at
                        // index 4 gives it priority 4. The index is read before and after update,
                        // and a move is reported only if they differ.
                        int before = histories.indexOf(item);
                        item.pinned = true;
                        item.priority = before;
                        SearchCondition.update(histories, item);
                        int after = histories.indexOf(item);
                        if (before != after) {
                            adapter.notifyItemMoved(before, after);
                        }
                        // Always rebinds the item so the pin icon reflects the new state.
                        adapter.notifyItemChanged(after);
                    } else if (id == R.id.action_unpinned) {
                        int before = histories.indexOf(item);
                        // Unpinning leaves the stored priority unchanged; only the flag is cleared
                        // before saving.
                        item.pinned = false;
                        SearchCondition.update(histories, item);
                        int after = histories.indexOf(item);
                        if (before != after) {
                            adapter.notifyItemMoved(before, after);
                        }
                        adapter.notifyItemChanged(after);
                    } else if (id == R.id.action_delete) {
                        // The index must be read before removal, because notifyItemRemoved needs
                        // the old position.
                        int before = histories.indexOf(item);
                        histories.remove(item);
                        SearchCondition.update(histories);
                        adapter.notifyItemRemoved(before);
                        // The empty text is refreshed, since deleting the last entry leaves the
                        // list empty.
                        empty.setVisibility(histories.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                    return true;
                }));
                popupMenu.show();
            }
        });

        LinearLayoutManager manager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        view.setLayoutManager(manager);
        view.addItemDecoration(new DividerItemDecoration(context, manager.getOrientation()));
        view.setAdapter(adapter);
    }

    /**
     * Holds the shared history list by reference, so changes made in setupList show up here. The
     * label arrays are read once and handed to every holder.
     */
    private static class SearchHistoryAdapter extends RecyclerView.Adapter<ViewHolder> {
        private final SearchHistoryCallback callback;
        private final List<SearchCondition> histories;
        private final String[] novelTypeEntries;
        private final List<String> novelTypeValues;
        private final String[] orderEntries;
        private final List<String> orderValues;

        private SearchHistoryAdapter(@NonNull Context context, List<SearchCondition> histories, SearchHistoryCallback callback) {
            this.callback = callback;
            this.histories = histories;
            this.novelTypeEntries = context.getResources().getStringArray(R.array.search_dialog_novel_type);
            // Values are wrapped in lists for indexOf. Entries and values are parallel arrays, so
            // a value's index picks its display label.
            this.novelTypeValues = Arrays.asList(context.getResources().getStringArray(R.array.search_dialog_novel_type_values));
            this.orderEntries = context.getResources().getStringArray(R.array.search_dialog_order);
            this.orderValues = Arrays.asList(context.getResources().getStringArray(R.array.search_dialog_order_values));
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search_history, parent, false);
            return new ViewHolder(item, callback, novelTypeEntries, novelTypeValues, orderEntries, orderValues);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.bind(histories.get(position));
        }

        @Override
        public int getItemCount() {
            return histories.size();
        }

        @Override
        public long getItemId(int position) {
            return histories.get(position).hashCode();
        }

        /**
         * Exchanges priorities only and does not reorder the list. For example, from 3 to 1 gives
         * the item at 3 priority 1 and the item at 1 priority 3; the whole list is then saved.
         */
        private void swapItems(int from, int to) {
            SearchCondition fo = this.histories.get(from);
            SearchCondition to1 = this.histories.get(to);
            fo.priority = to;
            to1.priority = from;

            SearchCondition.update(this.histories);
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Replaced on every bind. onMove and onItemClick read it to find the condition this row
         * currently shows.
         */
        SearchCondition item;

        private final SearchHistoryCallback callback;

        private final TextView site;
        private final TextView words;
        private final TextView notWords;
        private final TextView scopeTitle;
        private final TextView scopeStory;
        private final TextView scopeKeyword;
        private final TextView scopeWriter;
        private final TextView genres;
        private final TextView novelType;
        private final TextView sort;
        private final ImageView pin;
        private final ImageView overflow;

        private final String[] novelTypeEntries;
        private final List<String> novelTypeValues;
        private final String[] orderEntries;
        private final List<String> orderValues;

        private ViewHolder(View itemView, SearchHistoryCallback callback, String[] novelTypeEntries, List<String> novelTypeValues, String[] orderEntries, List<String> orderValues) {
            super(itemView);
            // ViewHolderの作成時のみ呼ばれるのでコンストラクタで初期化
            this.callback = callback;
            site = itemView.findViewById(R.id.site);
            words = itemView.findViewById(R.id.words);
            notWords = itemView.findViewById(R.id.notWords);
            scopeTitle = itemView.findViewById(R.id.scopeTitle);
            scopeStory = itemView.findViewById(R.id.scopeStory);
            scopeKeyword = itemView.findViewById(R.id.scopeKeyword);
            scopeWriter = itemView.findViewById(R.id.scopeWriter);
            genres = itemView.findViewById(R.id.genre);
            novelType = itemView.findViewById(R.id.novelType);
            sort = itemView.findViewById(R.id.sort);
            pin = itemView.findViewById(R.id.pin);
            overflow = itemView.findViewById(R.id.overflow);
            this.novelTypeEntries = novelTypeEntries;
            this.novelTypeValues = novelTypeValues;
            this.orderEntries = orderEntries;
            this.orderValues = orderValues;

            // Set once per holder and passes the holder itself, so a click acts on whatever item
            // is bound at that moment.
            itemView.setOnClickListener((v) -> {
                this.callback.onItemClick(this);
            });
        }

        private void bind(SearchCondition item) {
            this.item = item;
            final Context context = site.getContext();
            final String allString = context.getString(R.string.all);
            final SparseArray<String> GenreData;
            final int siteName;
            // Over-18 API types use the NocGenre table and the over-18 site label; all others use
            // NormalGenre.
            if (ApiUtil.isNovel18ByApiType(item.apiType)) {
                GenreData = ApiUtil.Genre.NocGenre;
                siteName = R.string.search_dialog_site_over18;
            }
            else {
                GenreData = ApiUtil.Genre.NormalGenre;
                siteName = R.string.site_yomou;
            }
            site.setText(context.getString(siteName));
            words.setText(item.words);
            notWords.setText(item.notWords);

            StringBuilder genreBuilder = new StringBuilder();
            // Null genres are skipped, 0 shows as "all", and ids missing from the table are
            // dropped. Each name gets a leading space that substring(1) later removes: [0, null,
            // 7] gives " all name7", shown as "all name7".
            for (Integer genre : item.genres) {
                if (genre == null) {
                    continue;
                }
                String genreName;
                // 0 は全ジャンル
                if (genre == 0) {
                    genreName = allString;
                }
                else {
                    genreName = GenreData.get(genre);
                }
                if (genreName != null) {
                    genreBuilder
                            .append(' ')
                            .append(genreName);
                }
            }

            // Search scopes are shown through each label's enabled state, not through text.
            scopeTitle.setEnabled(item.scopeTitle);
            scopeStory.setEnabled(item.scopeStory);
            scopeKeyword.setEnabled(item.scopeKeyword);
            scopeWriter.setEnabled(item.scopeWriter);

            genres.setText(genreBuilder.length() == 0 ? "" : genreBuilder.substring(1));
            // A null or empty novel type means no filter and shows "all"; otherwise the stored
            // value is mapped to its label.
            if (item.novelType == null
                    || item.novelType.length() == 0) {
                novelType.setText(allString);
            }
            else {
                novelType.setText(novelTypeEntries[novelTypeValues.indexOf(item.novelType)]);
            }
            // Sort order uses the same rule: empty shows "all", otherwise the value is mapped
            // through the order arrays.
            if (item.sortOrder == null
                    || item.sortOrder.length() == 0) {
                sort.setText(allString);
            }
            else {
                sort.setText(orderEntries[orderValues.indexOf(item.sortOrder)]);
            }

            pin.setEnabled(item.pinned);
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the item is
            // pinned.
            pin.setVisibility(item.pinned ? View.VISIBLE : View.INVISIBLE);
            // Returning true consumes the touch, and the listener is replaced on each bind along
            // with the item.
            pin.setOnTouchListener((v, event) -> {
                callback.onHandleTouch(this);
                return true;
            });

            // The lambda captures the item bound here, so the menu acts on that condition.
            overflow.setOnClickListener((v) -> {
                callback.onOverflowClick(v, item);
            });
        }
    }

    /**
     * Implemented in setupList, which uses it to connect rows to the result, drag and menu
     * handling.
     */
    public interface SearchHistoryCallback {
        void onItemClick(ViewHolder holder);
        void onHandleTouch(ViewHolder holder);
        void onOverflowClick(View view, SearchCondition item);
    }
}

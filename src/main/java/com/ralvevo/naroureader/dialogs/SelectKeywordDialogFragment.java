/*
 * Shows a keyword picker: a toolbar search field filters a cursor-backed checkbox list, while a
 * free-text field and an AND radio button feed the same SelectKeywordViewModel. onCreateDialog
 * builds the whole view tree inside a FrameLayout, and onCreateView hands that same tree back, so
 * the views already exist when onViewCreated gets the view model from the arguments bundle and
 * attaches observers. Callers open the dialog with show, passing a SelectKeywordState stored under
 * "KEY_STATE_HOLDER". They receive the final state through resultListener, which reads the bundle
 * shape that the positive-close observer writes.
 */
package com.ralvevo.naroureader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.utils.ProgressVisibilityManager;
import com.ralvevo.naroureader.viewmodel.SelectKeywordState;
import com.ralvevo.naroureader.viewmodel.SelectKeywordViewModel;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;
import com.ralvevo.naroureader.viewmodel.VMState;

public class SelectKeywordDialogFragment extends DialogFragment {
    private ViewGroup parent;
    private Toolbar toolbar;
    private RecyclerView listView;
    private ProgressVisibilityManager progressManager;
    private EditText edit;

    private SelectKeywordViewModel vm;

    /**
     * Serializes the caller's state under "KEY_STATE_HOLDER"; onCreateDialog checks for exactly
     * this bundle before building the UI.
     */
    public static void show(Fragment fragment, SelectKeywordState vm) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_STATE_HOLDER", vm);
        NavigationUtil.show(fragment, SelectKeywordDialogFragment.class, bundle);
    }

    /**
     * Pressing OK produces a result bundle, which VMState.fromBundle turns back into a
     * SelectKeywordState before the callback runs.
     */
    public static void resultListener(Fragment fragment, SelectKeywordDialogFragment.Callback callback) {
        NavigationUtil.setFragmentResultListener(fragment, SelectKeywordDialogFragment.class, (requestKey, result) ->
                callback.onSelectKeywordDialogPositiveClose((SelectKeywordState) VMState.fromBundle(result)));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog's own title is removed and the current theme is kept; the title appears in
        // the toolbar instead, set from vm.title in onViewCreated.
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context context = requireContext();

        // If the arguments lack a valid state, a stand-alone error dialog is returned, parent
        // stays null, and onCreateView therefore returns no view.
        if (!VMState.isValidBundle(getArguments(),SelectKeywordState.class))return NavigationUtil.getInvalidOperationDialog(context);

        parent = new FrameLayout(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        // With attachToRoot true, inflate returns parent itself, so the lookups below search the
        // whole tree under parent.
        View toolbarLayout = inflater.inflate(R.layout.dialog_toolbar, parent, true);
        ViewGroup contentView = toolbarLayout.findViewById(R.id.contentView);
        toolbar = toolbarLayout.findViewById(R.id.toolbar);

        toolbar.inflateMenu(R.menu.toolbar_dialog);
        MenuItem itemSearch = toolbar.getMenu().findItem(R.id.action_search);
        SearchView searchView = (SearchView) itemSearch.getActionView();
        searchView.setOnQueryTextListener(onQueryTextListener);
        itemSearch.setVisible(true);

        // This also returns its root (contentView), so the list, radio and edit lookups run
        // against the toolbar layout's content area.
        View layoutKeywordList = inflater.inflate(R.layout.dialog_select_keyword, contentView, true);
        listView = layoutKeywordList.findViewById(android.R.id.list);
        LinearLayout listContainer = layoutKeywordList.findViewById(R.id.listContainer);
        ProgressBar progressBar = layoutKeywordList.findViewById(android.R.id.progress);
        TextView messageView = layoutKeywordList.findViewById(android.R.id.empty);
        RadioButton andRadio = layoutKeywordList.findViewById(R.id.radioAnd);
        edit = layoutKeywordList.findViewById(R.id.keyword);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        listView.setLayoutManager(layoutManager);
        DividerItemDecoration divider = new DividerItemDecoration(context, layoutManager.getOrientation());
        listView.addItemDecoration(divider);

        progressManager = new ProgressVisibilityManager(listContainer, progressBar, messageView);

        // Only the AND button reports changes, so the view model learns the AND/OR choice as a
        // single boolean. The lambda reads the vm field when it fires, which relies on
        // onViewCreated having assigned it.
        andRadio.setOnCheckedChangeListener((buttonView, isChecked) -> vm.onRadioAndCheckedChanged(isChecked));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(parent);
        // OK only notifies the view model; the caller gets a result only when the view model
        // raises positiveCloseEvent, which is observed in onViewCreated. Cancel has no listener,
        // so it just dismisses.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> vm.onPositiveButtonClick());
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returns the tree built in onCreateDialog, so that onViewCreated runs on the same views
        // the AlertDialog shows.
        return parent;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments bundle passed here carries the initial SelectKeywordState for the view
        // model.
        vm = StatefulViewModelProvider.get(this, SelectKeywordViewModel.class, getArguments());

        toolbar.setTitle(vm.title);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit sends the whole current text to the view model, not just the changed
                // range.
                vm.onInputTextChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        KeywordAdapter adapter = new KeywordAdapter(vm);
        listView.setAdapter(adapter);
        LifecycleOwner owner = getViewLifecycleOwner();
        vm.progressShown.observe(owner, progressManager::setState);
        vm.items.observe(owner, adapter::swapCursor);
        // setText fires the TextWatcher above, so the observed text is sent back through
        // onInputTextChanged. Moving the selection to text.length() puts the caret after the last
        // character.
        vm.inputText.observe(owner, text-> {
            this.edit.setText(text);
            this.edit.setSelection(text.length());
        });
        // The lambda's vm is the emitted state and shadows the field. It is stored under the same
        // key that resultListener reads.
        Event.observe(vm.positiveCloseEvent, owner, vm->{
            Bundle result = new Bundle();
            result.putSerializable("KEY_STATE_HOLDER", vm);
            NavigationUtil.setFragmentResult(this, result);
        });
    }

    private final SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Both null and "" become null, so the view model never receives an empty filter
            // string.
            if (TextUtils.isEmpty(newText)) {
                vm.setFilterQuery(null);
            } else {
                vm.setFilterQuery(newText);
            }
            // Returning true marks the change as handled. onQueryTextSubmit returns false, which
            // leaves submit to SearchView's default handling.
            return true;
        }
    };

    /**
     * Binds the first cursor column as the keyword text, and hands the view model to each holder
     * so the holder can read and report checked state.
     */
    private static class KeywordAdapter extends CursorRecyclerViewAdapter<KeywordViewHolder> {
        private final SelectKeywordViewModel vm;

        private KeywordAdapter(SelectKeywordViewModel vm) {
            super();
            this.vm = vm;
        }

        @NonNull
        @Override
        public KeywordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.list_item_checkbox, parent, false);
            return new KeywordViewHolder(layout, vm);
        }

        @Override
        public void onBindViewHolder(@NonNull KeywordViewHolder holder, @NonNull Cursor cursor) {
            String keyword = cursor.getString(0);
            holder.bind(keyword);
        }

        /**
         * The id is the keyword's hashCode, so it follows the keyword rather than the row; when
         * getItem returns null, the position is used instead.
         */
        @Override
        public long getItemId(int position) {
            Cursor cursor = getItem(position);
            if(cursor==null)return position;
            return cursor.getString(0).hashCode();
        }
    }

    /**
     * The checkbox listener is installed once and reads the keyword field when it fires, so a
     * recycled holder always reports the keyword it currently shows.
     */
    public static class KeywordViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        String keyword;
        SelectKeywordViewModel vm;

        KeywordViewHolder(View itemView, SelectKeywordViewModel vm) {
            super(itemView);
            checkBox = itemView.findViewById(android.R.id.text1);
            this.vm = vm;
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> vm.onItemChecked(keyword, isChecked));
        }

        /**
         * The keyword is assigned before setChecked, because setChecked fires the listener when
         * the state changes, and that call must name the new keyword rather than the previous one.
         */
        private void bind(String keyword) {
            this.keyword = keyword;
            checkBox.setText(keyword);
            checkBox.setChecked(vm.containsKeyword(keyword));
        }
    }

    public interface Callback {
        void onSelectKeywordDialogPositiveClose(SelectKeywordState vm);
    }
}

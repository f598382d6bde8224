/*
 * Shows a novel search form and returns what the user entered to the parent fragment as a
 * SearchCondition. show passes the current condition as a string argument, and onCreateDialog
 * parses it and fills the widgets through restoreConditionFromManager. search reads the widgets
 * back into a new condition and posts it as a fragment result, which resultListener hands to the
 * parent's Callback. The genre list follows the chosen site: GenreAdapter switches between a
 * normal and an over-18 genre map. The history dialog can return a condition that refills the form
 * through the listener registered in onCreate.
 */
package com.ralvevo.naroureader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.ApiUtil;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.utils.SearchCondition;
import com.ralvevo.naroureader.utils.SerializeUtil;

import java.util.Arrays;
import java.util.Collections;

public class SearchNovelDialogFragment extends DialogFragment {
    /**
     * When current is null the key is left out, so onCreateDialog parses a missing string for its
     * starting condition.
     */
    public static void show(Fragment parentFragment, SearchCondition current) {
        Bundle args = new Bundle();
        if (current != null)
            args.putString("KEY_NAROU_API_SEARCH_MANAGER", current.toString());
        NavigationUtil.show(
                parentFragment,
                SearchNovelDialogFragment.class,
                args);
    }

    /**
     * Reads the Serializable that search stores under the same key, so the two key strings must
     * stay equal.
     */
    public static void resultListener(Fragment parentFragment, Callback callback) {
        NavigationUtil.setFragmentResultListener(
                parentFragment,
                SearchNovelDialogFragment.class,
                (requestKey, result) -> callback.onSearchNovelDialogPositiveButtonClick((SearchCondition) SerializeUtil.get(result, "KEY_NAROU_API_SEARCH_MANAGER")));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
        // Registered in onCreate so a history pick is delivered to restoreConditionFromManager,
        // which fills the widgets bound in onCreateDialog.
        setupResultListener();
    }

    /**
     * Bound in onCreateDialog; saveConditionToManager and restoreConditionFromManager dereference
     * them, so neither may run before the dialog is built.
     */
    private Spinner spSite, spGenre, spNovelType, spSortOrder;
    private EditText etWords, etNotWords;
    private CheckBox cbScopeTitle, cbScopeStory, cbScopeWriter, cbScopeKeyword;
    private GenreAdapter genreAdapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        Bundle args = getArguments();
        // show always supplies a Bundle, so this case only arises when the fragment is created
        // some other way.
        if (args == null)
            return NavigationUtil.getInvalidOperationDialog(context);
        SearchCondition condition = SearchCondition.from(args.getString("KEY_NAROU_API_SEARCH_MANAGER"));
        GS gs = GS.gs();

        LayoutInflater inflater = LayoutInflater.from(context);
        // Holds the inflated layout and becomes the dialog's custom view below.
        FrameLayout parent = new FrameLayout(context);
        View root = inflater.inflate(R.layout.dialog_novel_search, parent, true);

        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.search_dialog_search_condition);
        toolbar.inflateMenu(R.menu.search_dialog);
        toolbar.setOnMenuItemClickListener((item) -> {
            if (R.id.action_history == item.getItemId()) {
                SearchHistoryDialogFragment.show(SearchNovelDialogFragment.this);
                return true;
            }
            return false;
        });

        etWords = root.findViewById(R.id.etWords);
        etNotWords = root.findViewById(R.id.etNotWords);

        cbScopeTitle = root.findViewById(R.id.cbScopeTitle);
        cbScopeStory = root.findViewById(R.id.cbScopeStory);
        cbScopeKeyword = root.findViewById(R.id.cbScopeKeyword);
        cbScopeWriter= root.findViewById(R.id.cbScopeWriter);

        spSite = root.findViewById(R.id.spSite);
        spGenre = root.findViewById(R.id.spGenre);
        spNovelType = root.findViewById(R.id.spNovelType);
        spSortOrder = root.findViewById(R.id.spSortOrder);

        // The keyboard search action submits and closes the dialog directly, because this path
        // bypasses the positive button.
        etNotWords.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
                dismissAllowingStateLoss();
                return true;
            }
            return false;
        });

        // A hardware Enter key does the same, acting on ACTION_DOWN only so one key press submits
        // once.
        etNotWords.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    search();
                    dismissAllowingStateLoss();
                    return true;
                }
            }
            return false;
        });

        // The site spinner has one entry, or two when over-18 verification is set; position 1 is
        // the over-18 site, and restoreConditionFromManager checks the count before selecting it.
        boolean ageVerificationOver18 = gs.isAgeVerificationOver18();
        ArrayAdapter<String> siteAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        siteAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        siteAdapter.add(context.getString(R.string.site_yomou));
        if (ageVerificationOver18)
            siteAdapter.add(context.getString(R.string.search_dialog_site_over18));
        spSite.setAdapter(siteAdapter);
        spSite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The second site entry is the over-18 site
                genreAdapter.setOver18Site(1 == position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The site listener above dereferences this field, so it must be assigned before any
        // selection is restored.
        genreAdapter = new GenreAdapter(context, android.R.layout.simple_spinner_item);
        genreAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spGenre.setAdapter(genreAdapter);

        // Runs after both spinner adapters are set, because it selects positions in them.
        restoreConditionFromManager(condition);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(parent);
        builder.setPositiveButton(R.string.navi_suggest_search, (dialog, which) -> search());
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    private void setupResultListener() {
        SearchHistoryDialogFragment.resultListener(this, this::restoreConditionFromManager);
    }

    /**
     * Maps widget positions to API values. Site position 0 gives "novelapi" and any other gives
     * "novel18api". The genre spinner position is turned into its SparseArray key through the
     * active map, so position 0 (key 0, "All") gives the list [0]. Novel type and sort order
     * positions index into their values arrays, so each spinner's entries must line up with its
     * array.
     */
    private SearchCondition saveConditionToManager(Context context) {
        SearchCondition condition = new SearchCondition();
        condition.apiType = (spSite.getSelectedItemPosition() == 0) ? "novelapi" : "novel18api";
        condition.words = etWords.getText().toString();
        condition.notWords = etNotWords.getText().toString();

        condition.scopeTitle = cbScopeTitle.isChecked();
        condition.scopeStory = cbScopeStory.isChecked();
        condition.scopeKeyword = cbScopeKeyword.isChecked();
        condition.scopeWriter = cbScopeWriter.isChecked();

        condition.genres = Collections.singletonList(genreAdapter.getKeyAt(spGenre.getSelectedItemPosition()));
        // Only a single included genre is sent, and excluded genres are cleared.
        condition.notGenres = null;

        condition.novelType = context.getResources()
                                      .getStringArray(R.array.search_dialog_novel_type_values)[spNovelType.getSelectedItemPosition()];
        condition.sortOrder = context.getResources().getStringArray(R.array.search_dialog_order_values)[spSortOrder.getSelectedItemPosition()];
        return condition;
    }

    /**
     * Applies a condition to the widgets. A null condition leaves the form as it is, and a null
     * word field keeps the current text.
     */
    private void restoreConditionFromManager(SearchCondition condition) {
        if (condition == null)
            return;
        Context context = requireContext();
        // An over-18 condition falls back to the normal site when that entry is absent, for
        // example when age verification is off.
        boolean isOver18 = ApiUtil.isNovel18ByApiType(condition.apiType) && spSite.getCount() > 1;
        spSite.setSelection(isOver18 ? 1 : 0);

        // Switches the genre map directly, because the spinner's selection listener is not invoked
        // at this point and the genre index below must come from the map that matches the site.
        genreAdapter.setOver18Site(isOver18);
        if (condition.words != null)
            etWords.setText(condition.words);
        if (condition.notWords != null)
            etNotWords.setText(condition.notWords);

        cbScopeTitle.setChecked(condition.scopeTitle);
        cbScopeStory.setChecked(condition.scopeStory);
        cbScopeKeyword.setChecked(condition.scopeKeyword);
        cbScopeWriter.setChecked(condition.scopeWriter);

        // Only the first genre is restored, since the spinner shows one selection. Its key is
        // converted to a position with indexOfKey on the active map.
        if (condition.genres != null) {
            if (condition.genres.size() > 0) {
                int firstGenre = condition.genres.get(0);
                int idx = genreAdapter.getGenreArray().indexOfKey(firstGenre);
                spGenre.setSelection(idx);
            }
        }

        // The stored value string is looked up in the values array to get the spinner position.
        spNovelType.setSelection(Arrays.asList(context.getResources()
                                                      .getStringArray(R.array.search_dialog_novel_type_values))
                                       .indexOf(condition.novelType));
        spSortOrder.setSelection(Arrays.asList(context.getResources()
                                                      .getStringArray(R.array.search_dialog_order_values))
                                       .indexOf(condition.sortOrder));
    }

    /**
     * A detached fragment has no context, so nothing is posted.
     */
    private void search() {
        Context context = getContext();
        if (context == null) return;
        SearchCondition condition = saveConditionToManager(context);
        Bundle result = new Bundle();
        result.putSerializable("KEY_NAROU_API_SEARCH_MANAGER", condition);
        NavigationUtil.setFragmentResult(SearchNovelDialogFragment.this, result);
    }

    /**
     * Supplies spinner items from the active SparseArray instead of ArrayAdapter's own list, by
     * overriding getCount and getItem. Position p maps to keyAt(p) and valueAt(p), and because
     * SparseArray keeps its keys sorted, positions follow ascending genre keys.
     */
    private static class GenreAdapter extends ArrayAdapter<String> {
        private boolean isOver18Site = false;
        private final SparseArray<String> genre;
        private final SparseArray<String> nocGenre;

        GenreAdapter(Context context, int resource) {
            super(context, resource);
            // Copies are taken so that adding the "All" entry at key 0 leaves the ApiUtil maps
            // unchanged.
            genre = copySparseArray(ApiUtil.Genre.NormalGenre);
            nocGenre = copySparseArray(ApiUtil.Genre.NocGenre);
            String all = context.getString(R.string.all);
            genre.put(0, all);
            nocGenre.put(0, all);
        }

        private SparseArray<String> copySparseArray(SparseArray<String> original) {
            SparseArray<String> clone = new SparseArray<>(original.size());
            for (int i = 0; i < original.size(); i++) {
                clone.put(original.keyAt(i), original.valueAt(i));
            }
            return clone;
        }

        @Override
        public int getCount() {
            return getGenreArray().size();
        }

        void setOver18Site(boolean isOver18Site) {
            this.isOver18Site = isOver18Site;
            // Makes the spinner rebuild its list from the newly selected map.
            notifyDataSetChanged();
        }

        private SparseArray<String> getGenreArray() {
            return isOver18Site ? nocGenre : genre;
        }

        @Override
        public String getItem(int position) {
            return getGenreArray().valueAt(position);
        }

        int getKeyAt(int position) {
            return getGenreArray().keyAt(position);
        }
    }

    public interface Callback {
        void onSearchNovelDialogPositiveButtonClick(SearchCondition condition);
    }
}

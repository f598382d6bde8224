/*
 * Shows a dialog that lets the user choose how to open a novel: from its index, from its bookmark,
 * or at a given episode number. It then hands the choice back to the calling fragment. show()
 * packs the ListBean and number into the fragment arguments. onCreateDialog offers only the modes
 * that apply to those values. A list click writes the chosen mode into that same arguments bundle
 * and posts it as the fragment result. resultListener unpacks the result with the same keys and
 * passes mode, ListBean and number to the Callback.
 */
package com.ralvevo.naroureader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.enums.NovelOpenMode;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.utils.SerializeUtil;

import java.util.ArrayList;
import java.util.List;

public class OpenNovelDialogFragment extends DialogFragment {

    /**
     * Key for the episode number; show, onCreateDialog and resultListener must all use the same
     * key.
     */
    private static final String KEY_NUMBER = "KEY_NUMBER";

    /**
     * The framework re-creates fragments through a public no-argument constructor, so all input
     * travels in the arguments Bundle.
     */
    public OpenNovelDialogFragment() {

    }

    /**
     * The caller's ListBean object itself is changed by setSerializeStory before it is stored, not
     * a copy of it.
     */
    public static void show(Fragment fragment, ListBean listBean, int no) {
        Bundle args = new Bundle();
        // Bundle に格納可能なようにListBeanを修正する
        listBean.setSerializeStory(true);
        args.putSerializable("KEY_LIST_BEAN", listBean);
        args.putInt(KEY_NUMBER, no);

        NavigationUtil.show(fragment,
                OpenNovelDialogFragment.class, args);
    }

    public static void resultListener(Fragment fragment, Callback callback) {
        NavigationUtil.setFragmentResultListener(fragment, OpenNovelDialogFragment.class, (requestKey, result) -> {
            // The result bundle is the dialog's own arguments plus KEY_MODE, so the ListBean and
            // number come back exactly as they were passed to show().
            callback.onOpenNovelPositiveClose(
                    (NovelOpenMode)SerializeUtil.get(result, "KEY_MODE"),
                    (ListBean)SerializeUtil.get(result, "KEY_LIST_BEAN"),
                    result.getInt(KEY_NUMBER)
            );
        });
    }

    public interface Callback {
        void onOpenNovelPositiveClose(NovelOpenMode mode, ListBean listBean, int no);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        Bundle args = getArguments();
        // Without arguments there is nothing to offer, so an invalid-operation dialog is shown
        // instead.
        if (args == null) {
            return NavigationUtil.getInvalidOperationDialog(context);
        }

        ListBean listBean = (ListBean) args.getSerializable("KEY_LIST_BEAN");
        if (listBean == null) {
            return NavigationUtil.getInvalidOperationDialog(context);
        }
        final int no = args.getInt(KEY_NUMBER);

        // titles and modes are parallel lists, and a clicked list position indexes both. Index is
        // always the first entry, so the list is never empty.
        List<String> titles = new ArrayList<>(3);
        List<NovelOpenMode> modes = new ArrayList<>(3);
        titles.add(context.getString(R.string.dialog_open_novel_index));
        modes.add(NovelOpenMode.Index);
        // Bookmark is offered only when nextNo lies in 1..allNo. For example, with allNo 10,
        // nextNo 0 or 11 hides it.
        if (0 < listBean.getNextNo()
                && listBean.getNextNo() <= listBean.getAllNo()) {
            titles.add(context.getString(R.string.dialog_open_novel_bookmark));
            modes.add(NovelOpenMode.Bookmark);
        }

        // A number of 0 means no position was given, so Position is offered only for 1..allNo.
        if (0 < no
                && no <= listBean.getAllNo()) {
            titles.add(context.getString(R.string.dialog_open_novel_position, no));
            modes.add(NovelOpenMode.Position);
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        FrameLayout contentView = new FrameLayout(context);
        // With attachToRoot true, inflate returns the FrameLayout itself, and findViewById then
        // searches the inflated children.
        View view = inflater.inflate(R.layout.dialog_open_novel, contentView, true);
        ListView listView = view.findViewById(android.R.id.list);
        CheckBox setDefault = view.findViewById(R.id.setDefault);

        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            NovelOpenMode mode = modes.get(position);
            if (setDefault.isChecked()) {
                // The tick box saves the picked mode as a default: as the bookmark default when no
                // number was given, and as the position default otherwise.
                if (no == 0) {
                    GS.gs().setImportedNovelOpenModeBookmark(mode);
                }
                else {
                    GS.gs().setImportedNovelOpenModePosition(mode);
                }
            }

            // Reusing args as the result keeps the ListBean and number alongside the mode for
            // resultListener.
            args.putSerializable("KEY_MODE", mode);
            NavigationUtil.setFragmentResult(OpenNovelDialogFragment.this, args);

            Dialog dialog = getDialog();
            if ( dialog != null) {
                dialog.dismiss();
            }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(listBean.getTitle());
        alertDialogBuilder.setView(contentView);
        // Cancel only closes the dialog and sets no fragment result, so the Callback is not
        // invoked.
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);

        return alertDialogBuilder.create();
    }
}

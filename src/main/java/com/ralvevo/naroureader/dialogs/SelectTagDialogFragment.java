/*
 * Shows a tag picker: a checkable tag list plus add/remove and AND/OR radio groups, all driven by
 * SelectTagDialogViewModel. onCreateDialog inflates the layout into a FrameLayout, and
 * onCreateView returns it. onViewCreated then creates the view model from the arguments and
 * connects its LiveData and one-shot events to the adapter, the progress manager and the radio
 * groups. Pressing OK calls onPositiveClose; the emitted state is sent back as a fragment result
 * under "KEY_STATE_HOLDER", which resultListener turns into a SelectTagState for the caller's
 * Callback.
 */
package com.ralvevo.naroureader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.adapters.TagListAdapter;
import com.ralvevo.naroureader.domain.entities.TagMaster;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.utils.ProgressVisibilityManager;
import com.ralvevo.naroureader.viewmodel.SelectTagDialogViewModel;
import com.ralvevo.naroureader.viewmodel.SelectTagState;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;
import com.ralvevo.naroureader.viewmodel.VMState;

public class SelectTagDialogFragment extends DialogFragment {
    private ViewGroup parent;
    private SelectTagDialogViewModel vm;

    public static void show(Fragment fragment, SelectTagState vm){
        Bundle bundle=new Bundle();
        bundle.putSerializable("KEY_STATE_HOLDER", vm);
        NavigationUtil.show(fragment, SelectTagDialogFragment.class, bundle);
    }

    /**
     * With a null callback, no result listener is registered at all.
     */
    public static void resultListener(Fragment fragment, @Nullable Callback callback) {
        if (callback == null) return;
        NavigationUtil.setFragmentResultListener(fragment, SelectTagDialogFragment.class, (requestKey, result) ->
                callback.onTagSelectDialogPositiveClosed((SelectTagState) VMState.fromBundle(result)));
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context context = requireContext();

        // Invalid arguments produce an error dialog instead; parent stays null, so onCreateView
        // returns no view.
        if (!VMState.isValidBundle(getArguments(), SelectTagState.class))
            return NavigationUtil.getInvalidOperationDialog(context);

        parent = new FrameLayout(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.dialog_tag_select, parent, true);

        AlertDialog.Builder  builder = new AlertDialog.Builder(context);
        // Both buttons share this listener, but only BUTTON_POSITIVE reaches the view model;
        // Cancel simply dismisses.
        DialogInterface.OnClickListener listener = (dialogInterface, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                vm.onPositiveClose();
            }
        };
        builder.setNegativeButton(R.string.cancel, listener);
        builder.setPositiveButton(R.string.ok, listener);
        builder.setView(parent);
        return builder.create();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return parent;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog=getDialog();
        // Without a dialog, setup stops here and none of the views are wired.
        if(dialog==null)return;

        vm=StatefulViewModelProvider.get(this,SelectTagDialogViewModel.class,getArguments());

        RecyclerView listView = view.findViewById(android.R.id.list);
        ProgressBar progressBar = view.findViewById(android.R.id.progress);
        TextView progressMessage = view.findViewById(android.R.id.empty);
        LinearLayout listContainer = view.findViewById(R.id.listContainer);
        RadioGroup addRemoveGroup = view.findViewById(R.id.radioGroupAddRemove);
        RadioButton radioAdd = view.findViewById(R.id.radioAdd);
        RadioGroup andOrGroup = view.findViewById(R.id.radioGroupAndOr);
        RadioButton AndRadio = view.findViewById(R.id.radioAnd);

        // The initial add/remove choice is set before the listeners are attached, so restoring it
        // does not call back into the view model.
        addRemoveGroup.check(vm.isAddMode() ? R.id.radioAdd : R.id.radioRemove);
        radioAdd.setOnCheckedChangeListener((buttonView, isChecked) -> vm.onRadioAddCheckedChanged(isChecked));
        AndRadio.setOnCheckedChangeListener((buttonView, isChecked) -> vm.onRadioAndCheckedChanged(isChecked));
        // The "empty" view is given the no-tags message that the progress manager shows when the
        // list has nothing.
        progressMessage.setText(R.string.tag_empty);
        ProgressVisibilityManager progressManager= new ProgressVisibilityManager(listContainer, progressBar, progressMessage);

        dialog.setTitle(vm.title);

        // AND/OR visibility is decided once from vm.andOrShown, whereas add/remove visibility
        // follows radioAndRemoveShown below.
        andOrGroup.setVisibility(vm.andOrShown ? View.VISIBLE : View.GONE);

        // Click and long click both go to onListItemClick with the tag and its absolute adapter
        // position, so they behave the same; the view model answers isChecked for each row.
        TagListAdapter listAdapter=new TagListAdapter(false, true, new TagListAdapter.Callback() {
            @Override
            public boolean isChecked(TagMaster master) {
                return vm.isChecked(master);
            }

            @Override
            public void onItemClick(TagListAdapter.ViewHolder holder) {
                vm.onListItemClick(holder.item,holder.getAbsoluteAdapterPosition());
            }

            @Override
            public void onItemLongClick(TagListAdapter.ViewHolder holder) {
                vm.onListItemClick(holder.item,holder.getAbsoluteAdapterPosition());
            }

            @Override
            public boolean checkable() {
                return true;
            }
        });

        Context context=listView.getContext();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        DividerItemDecoration divider = new DividerItemDecoration(context, layoutManager.getOrientation());
        listView.addItemDecoration(divider);
        listView.setAdapter(listAdapter);

        LifecycleOwner owner=getViewLifecycleOwner();
        vm.progressShown.observe(owner, progressManager::setState);
        vm.radioAndRemoveShown.observe(owner, shown -> addRemoveGroup.setVisibility(shown ? View.VISIBLE : View.GONE));
        vm.items.observe(owner,listAdapter::swapItems);
        Event.observe(vm.positiveCloseEvent, owner, vm -> {
            Bundle bundle = new Bundle(1);
            bundle.putSerializable("KEY_STATE_HOLDER", vm);
            NavigationUtil.setFragmentResult(this, bundle);
        });
        // A non-negative index refreshes one row; a negative one refreshes every row from 0 to
        // getItemCount.
        Event.observe(vm.getNotifyItemChangedEvent(),owner, index->{
            if(index>=0)listAdapter.notifyItemChanged(index);
            else listAdapter.notifyItemRangeChanged(0,listAdapter.getItemCount());
        });
        // The event value is ignored; a long snackbar is shown over the dialog's view.
        Event.observe(vm.showLoadErrorEvent, owner, vm-> Snackbar.make(view, R.string.load_data_error, Snackbar.LENGTH_LONG).show());
    }

    public interface Callback {
        void onTagSelectDialogPositiveClosed(SelectTagState vm);
    }
}

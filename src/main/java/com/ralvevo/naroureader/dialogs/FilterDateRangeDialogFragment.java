/*
 * Lets the user build a date-range filter condition and returns it to the caller as a
 * SelectFilterConditionState. show stores the state in the arguments, and onCreateDialog checks it
 * and builds the views. onCreateView hands that same view tree to the fragment, so onViewCreated
 * can obtain the view model and observe its close event. The positive button validates the
 * optional numeric field, turns the spinner, radio and text choices into a FilterSubBean, and
 * passes it to the view model. The view model's positiveCloseEvent then publishes the state as the
 * fragment result, which resultListener decodes.
 */
package com.ralvevo.naroureader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.beans.FilterSubBean;
import com.ralvevo.naroureader.filters.FilterDateRangeManager;
import com.ralvevo.naroureader.filters.FilterType;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.viewmodel.SelectFilterConditionState;
import com.ralvevo.naroureader.viewmodel.SelectFilterConditionViewModel;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;
import com.ralvevo.naroureader.viewmodel.VMState;

public class FilterDateRangeDialogFragment extends DialogFragment {

    private Spinner spinnerFilterType;
    private Spinner spinnerCondition;
    private Spinner spinnerOptionalUnit;

    /**
     * Holds the numeric field and unit spinner; hidden until checkBoxOptional is checked.
     */
    private View optionalContainer;
    private CheckBox checkBoxOptional;
    private EditText optionalCondition;
    /**
     * Validation message for the optional number. It starts GONE, then switches between VISIBLE
     * and INVISIBLE as the text is checked.
     */
    private TextView optionalConditionErrorMessage;
    private RadioButton radioDirectionBefore;

    /**
     * Assigned in onViewCreated and used by the positive-button handler, so clicks depend on the
     * view having been created.
     */
    protected SelectFilterConditionViewModel vm;

    /**
     * Root built in onCreateDialog and returned again from onCreateView; it stays null when the
     * arguments are invalid.
     */
    private ViewGroup parent;
    private Toolbar toolbar;

    /**
     * ダイアログ結果受付移譲リスナー
     */
    public interface Callback {

        /**
         * 選択処理の正常終了を受け付ける．
         *
         * @param state 選択状態保持Bean
         */
        void onPositiveClose(SelectFilterConditionState state);
    }

    /**
     * ダイアログ表示
     *
     * @param fragment 呼び出し元フラグメント
     * @param state    状態保持情報
     */
    public static void show(@NonNull Fragment fragment,
                            @NonNull SelectFilterConditionState state) {
        Bundle args = new Bundle();
        // The state must be Serializable, and onCreateDialog rejects arguments that
        // VMState.isValidBundle does not accept for this class.
        args.putSerializable("KEY_STATE_HOLDER", state);
        NavigationUtil.show(fragment, FilterDateRangeDialogFragment.class, args);
    }

    /**
     * ダイアログ結果受付リスナー登録
     *
     * @param fragment 呼び出し元フラグメント
     * @param callback コールバック
     */
    public static void resultListener(@NonNull Fragment fragment,
                                      Callback callback) {
        NavigationUtil.setFragmentResultListener(fragment, FilterDateRangeDialogFragment.class, (requestKey, result) -> {
            // The result bundle is whatever holder.toBundle produced in onViewCreated, so this
            // cast matches the type the view model emits.
            SelectFilterConditionState state = (SelectFilterConditionState) VMState.fromBundle(result);
            callback.onPositiveClose(state);
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        @StyleRes int theme = getTheme();
        // STYLE_NO_TITLE keeps the system title bar off; the title is shown on the toolbar
        // instead.
        setStyle(STYLE_NO_TITLE, theme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context context = requireContext();

        if (!VMState.isValidBundle(getArguments(), SelectFilterConditionState.class)) {
            return NavigationUtil.getInvalidOperationDialog(context);
        }

        // DialogFragment calls onCreateDialog before onCreateView, so parent is ready by the time
        // onCreateView returns it.
        parent = new FrameLayout(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.dialog_toolbar, parent, true);
        ViewGroup contentView = parent.findViewById(R.id.contentView);
        toolbar = parent.findViewById(R.id.toolbar);

        // The date-range controls go inside the toolbar layout's content area rather than
        // replacing it.
        inflater.inflate(R.layout.dialog_filter_date_range, contentView, true);

        spinnerFilterType = parent.findViewById(R.id.filterType);
        spinnerCondition = parent.findViewById(R.id.condition);
        spinnerOptionalUnit = parent.findViewById(R.id.optionalUnit);

        checkBoxOptional = parent.findViewById(R.id.checkBoxOptional);
        radioDirectionBefore = parent.findViewById(R.id.directionBefore);

        optionalContainer = parent.findViewById(R.id.containerOptional);
        optionalCondition = parent.findViewById(R.id.optionalCondition);
        optionalContainer.setVisibility(View.GONE);

        optionalConditionErrorMessage = parent.findViewById(R.id.optionalConditionMessage);
        optionalConditionErrorMessage.setVisibility(View.GONE);

        checkBoxOptional.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Checking the box shows the optional block and validates its current text at once;
            // unchecking hides the block.
            optionalContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            optionalConditionErrorMessage.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            if (isChecked) checkOptionalCondition();
        });
        optionalCondition.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit revalidates, so the error message tracks the text as it is typed.
                checkOptionalCondition();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(parent);
        // The positive listener is null here and replaced in onStart, so an invalid number keeps
        // the dialog open.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning the dialog's content as the fragment view gives the fragment a view lifecycle,
        // which onViewCreated and getViewLifecycleOwner rely on.
        return parent;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view model is built from the same arguments, so it starts from the state passed to
        // show.
        vm = StatefulViewModelProvider.get(this, SelectFilterConditionViewModel.class, getArguments());

        toolbar.setTitle(vm.title);

        // Observing with the view lifecycle owner ties the subscription to the dialog's view.
        // dismissAllowingStateLoss lets the close go ahead even after the fragment state has been
        // saved.
        Event.observe(vm.positiveCloseEvent, getViewLifecycleOwner(), state -> {
            SelectFilterConditionState holder = (SelectFilterConditionState) state;
            Bundle data = holder.toBundle();
            NavigationUtil.setFragmentResult(this, data);
            dismissAllowingStateLoss();
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) return;

        Button positive = dialog.getButton(Dialog.BUTTON_POSITIVE);
        // Setting the button's own listener stops AlertDialog from closing by itself, so the
        // dialog closes here only when checkPositive passes.
        positive.setOnClickListener(v -> {
            if (!checkPositive()) return;
            vm.onPositiveClose(getEditedFilterSubBean());
            Dialog fragmentDialog = getDialog();
            if (fragmentDialog != null) fragmentDialog.dismiss();
        });
    }

    private boolean checkOptionalCondition() {
        String condition = optionalCondition.getText().toString();
        // TextUtils.isDigitsOnly returns true for an empty string, so the emptiness check is what
        // rejects a blank field. For example, "12" passes, while "" and "1a" fail.
        boolean isValid = !TextUtils.isEmpty(condition) &&
                TextUtils.isDigitsOnly(condition);
        optionalConditionErrorMessage.setVisibility(isValid ? View.INVISIBLE : View.VISIBLE);
        return isValid;
    }

    private boolean checkPositive() {
        // When the optional part is off, the preset spinner supplies the condition, so there is
        // nothing to validate.
        if (!checkBoxOptional.isChecked()) return true;
        return checkOptionalCondition();
    }

    private FilterSubBean getEditedFilterSubBean() {
        Resources res = getResources();
        FilterSubBean subBean = new FilterSubBean();
        subBean.setFilterType(FilterType.DateRange.value());
        String[] values = res.getStringArray(R.array.filter_date_range_value);
        FilterDateRangeManager manager = new FilterDateRangeManager();
        manager.isDirectionBefore = radioDirectionBefore.isChecked();
        // Spinner positions index straight into the value arrays, so each array must list its
        // entries in the same order as its spinner; position 2 selects values[2].
        manager.columnName = values[spinnerFilterType.getSelectedItemPosition()];
        if (checkBoxOptional.isChecked()) {
            String[] unitValues = res.getStringArray(R.array.filter_date_range_unit_value);
            String unit = unitValues[spinnerOptionalUnit.getSelectedItemPosition()];
            // The typed number and the unit value from the array are combined through a string
            // format resource.
            manager.condition = getString(R.string.filter_date_range_optional_format,
                    optionalCondition.getText().toString(), unit);
        } else {
            String[] presetValues = res.getStringArray(R.array.filter_date_range_preset_value);
            manager.condition = presetValues[spinnerCondition.getSelectedItemPosition()];
        }
        // FilterDateRangeManager turns the direction, column and condition into the condition
        // string stored on the bean.
        subBean.setCondition(manager.toConditionString());
        return subBean;
    }
}

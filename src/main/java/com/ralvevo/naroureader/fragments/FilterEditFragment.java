/*
 * Shows one filter's conditions and lets the user edit them, with a fragment-scoped
 * FilterEditViewModel holding the state. The filter to edit comes from the selection of an
 * activity-scoped FilterListParentViewModel and is handed to the view model. The view model's
 * LiveData then drives the radio groups, check boxes and removable condition rows, and user input
 * goes back through the listeners set up in initView. Dialogs open from one-shot view model
 * events, and their results are routed back to the view model through fragment result listeners. A
 * condition to be deleted travels through the confirm dialog inside a Bundle under
 * KEY_FILTER_BEAN.
 */
package com.ralvevo.naroureader.fragments;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.beans.FilterSubBean;
import com.ralvevo.naroureader.delegates.ActionBarDelegate;
import com.ralvevo.naroureader.delegates.ReaderActivityDelegate;
import com.ralvevo.naroureader.dialogs.CommonDialogFragment;
import com.ralvevo.naroureader.dialogs.FilterDateRangeDialogFragment;
import com.ralvevo.naroureader.dialogs.SelectFilterConditionDialogFragment;
import com.ralvevo.naroureader.dialogs.SelectKeywordDialogFragment;
import com.ralvevo.naroureader.dialogs.SelectTagDialogFragment;
import com.ralvevo.naroureader.filters.FilterType;
import com.ralvevo.naroureader.filters.ReadState;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.ProgressVisibilityManager;
import com.ralvevo.naroureader.utils.SerializeUtil;
import com.ralvevo.naroureader.viewmodel.FilterEditViewModel;
import com.ralvevo.naroureader.viewmodel.FilterListParentViewModel;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;

import java.util.List;

public class FilterEditFragment extends Fragment
{
	private ReaderActivityDelegate delegate;

	private FilterEditViewModel vm;

	private static final String KEY_FILTER_BEAN = "KEY_FILTER_BEAN";

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Used only to ask whether the device is a tablet, which decides whether this fragment
		// sets the action bar title.
		delegate = new ReaderActivityDelegate(this);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_filter_edit, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Without a host activity none of the setup below runs, so initView is skipped and vm
		// stays unset.
		var context = getActivity();
		if (context == null)
		{
			setHasOptionsMenu(false);
			return;
		}

		// The view model is scoped to this fragment, but the list view model is scoped to the
		// activity, so its selection is shared with whichever screen picks the filter.
		vm = StatefulViewModelProvider.get(this, FilterEditViewModel.class, null);
		var filterListVm = StatefulViewModelProvider.get(context, FilterListParentViewModel.class);

		// The widget fields assigned here are read by every setter that the observers below call,
		// so this must come before any observer is attached.
		initView(view);

		var actionBar = new ActionBarDelegate(context);
		var lco = getViewLifecycleOwner();

		// Each new selection is passed to the view model, which then republishes the condition
		// LiveData observed below.
		filterListVm.selection.observe(lco, vm::onSetFilter);

		if (!delegate.isTablet())
			actionBar.setTitle(R.string.action_edit_filter);

		vm.subtitle.observe(lco, actionBar::setSubtitle);
		vm.shown.observe(lco, shown -> rootView.setVisibility(shown ? VISIBLE : GONE));
		vm.progressShown.observe(lco, progressManager::setState);
		// A single emission of the whole filter updates three radio groups: reading state, novel
		// state and novel type.
		vm.conditionGeneral.observe(lco, filter ->
		{
			setConditionNovelReadingState(filter);
			setConditionNovelState(filter);
			setConditionNovelType(filter);
		});
		vm.conditionReadState.observe(lco, tuple ->
		{
			setConditionNovelReadState(tuple.first, tuple.second);
		});
		// The second argument is the edit button's visibility for each row: hidden for sort,
		// writer, date range and genre lists, shown for tag and keyword lists.
		vm.conditionSort.observe(lco, list -> updateRemovableConditions(R.id.containerSort, GONE, list));
		vm.conditionWriter.observe(lco, list -> updateRemovableConditions(R.id.containerWriter, GONE, list));
		vm.conditionNotWriter.observe(lco, list -> updateRemovableConditions(R.id.containerNotWriter, GONE, list));
		vm.conditionDateRange.observe(lco, list -> updateRemovableConditions(R.id.containerDateRange, GONE, list));
		vm.conditionTag.observe(lco, list -> updateRemovableConditions(R.id.containerTag, VISIBLE, list));
		vm.conditionNotTag.observe(lco, list -> updateRemovableConditions(R.id.containerNotTag, VISIBLE, list));
		vm.conditionKeyword.observe(lco, list -> updateRemovableConditions(R.id.containerKeyword, VISIBLE, list));
		vm.conditionNotKeyword.observe(lco, list -> updateRemovableConditions(R.id.containerNotKeyword, VISIBLE, list));
		vm.conditionGenre.observe(lco, list -> updateRemovableConditions(R.id.containerGenre, GONE, list));
		vm.conditionNotGenre.observe(lco, list -> updateRemovableConditions(R.id.containerNotGenre, GONE, list));
		vm.conditionNovelReadStateIndex.observe(lco, this::setConditionNovelReadStateIndex);
		vm.conditionSite.observe(lco, this::setConditionSite);
		vm.conditionLockState.observe(lco, this::setConditionLockState);
		vm.conditionImportType.observe(lco, this::setConditionImportType);

		// Result listeners are registered before the events that open the dialogs, so a dialog's
		// result has a listener to reach.
		setupFragmentResultListener();
		setupEvent(lco);
	}

	/**
	 * The whole edit form, shown or hidden by vm.shown.
	 */
	private View rootView;

	/**
	 * Created at the end of initView from the container, progress and empty views, and switched by
	 * vm.progressShown.
	 */
	private ProgressVisibilityManager progressManager;

	/**
	 * Taken from the view's context in initView and used to inflate each removable condition row.
	 */
	private LayoutInflater inflater;

	/**
	 * Each group is three-way for one read state (new, read, modified): contain, not contain, or
	 * not set.
	 */
	private RadioGroup rgReadStateNew;
	private RadioGroup rgReadStateRead;
	private RadioGroup rgReadStateMod;

	private CheckBox cbReadStateForIndex;

	private RadioGroup rgNovelType;

	private RadioGroup rgNovelState;

	private RadioGroup rgReadingState;

	private CheckBox cbSiteYomou;
	private CheckBox cbSiteNoc;
	private CheckBox cbSiteMoon;
	private CheckBox cbSiteMid;

	private CheckBox cbNone;
	private CheckBox cbAuto;
	private CheckBox cbManual;
	private CheckBox cbNoRes;
	private CheckBox cbDeleted;
	private CheckBox cbAge;

	private CheckBox cbNormal;
	private CheckBox cbTrial;
	private CheckBox cbExcluded;

	/**
	 * Looks up every widget, attaches listeners that turn each user change into a view model call
	 * with a numeric or string code, and builds the progress manager. The codes chosen here must
	 * match the ones the setConditionXxx methods read back, or a saved choice will not show as
	 * checked.
	 */
	public void initView(View view)
	{
		inflater = LayoutInflater.from(view.getContext());
		rootView = view.findViewById(R.id.root);

		// One listener serves all add buttons. Tag and keyword buttons go to
		// onAddTagConditionClick, and the rest go to onAddRemovableConditionClick. The writer add
		// button has the id R.id.button.
		View.OnClickListener listener = (v) -> {
			int id = v.getId();

			if (id == R.id.btnAddSort)
				vm.onAddRemovableConditionClick(FilterType.Sort);
			else if (id == R.id.button)
				vm.onAddRemovableConditionClick(FilterType.Writer);
			else if (id == R.id.btnAddNotWriter)
				vm.onAddRemovableConditionClick(FilterType.NotWriter);
			else if (id == R.id.btnAddTag)
				vm.onAddTagConditionClick(FilterType.Tag);
			else if (id == R.id.btnAddNotTag)
				vm.onAddTagConditionClick(FilterType.NotTag);
			else if (id == R.id.btnAddKeyword)
				vm.onAddTagConditionClick(FilterType.Keyword);
			else if (id == R.id.btnAddNotKeyword)
				vm.onAddTagConditionClick(FilterType.NotKeyword);
			else if (id == R.id.btnAddGenre)
				vm.onAddRemovableConditionClick(FilterType.Genre);
			else if (id == R.id.btnAddNotGenre)
				vm.onAddRemovableConditionClick(FilterType.NotGenre);
			else if (id == R.id.btnAddDateRange)
				vm.onAddRemovableConditionClick(FilterType.DateRange);
		};

		view.findViewById(R.id.btnAddSort).setOnClickListener(listener);
		view.findViewById(R.id.button).setOnClickListener(listener);
		view.findViewById(R.id.btnAddNotWriter).setOnClickListener(listener);
		view.findViewById(R.id.btnAddTag).setOnClickListener(listener);
		view.findViewById(R.id.btnAddNotTag).setOnClickListener(listener);
		view.findViewById(R.id.btnAddKeyword).setOnClickListener(listener);
		view.findViewById(R.id.btnAddNotKeyword).setOnClickListener(listener);
		view.findViewById(R.id.btnAddGenre).setOnClickListener(listener);
		view.findViewById(R.id.btnAddNotGenre).setOnClickListener(listener);
		view.findViewById(R.id.btnAddDateRange).setOnClickListener(listener);

		// Read state key: "0" = new, "1" = read, "2" = modified
		RadioGroup.OnCheckedChangeListener listenerReadState = (group, id) ->
		{
			// A checked button that is neither the contain nor the not-contain button of its group
			// leaves both flags false, which reports the state as not set. For example,
			// rbReadStateNewNotSet gives onReadStateChange("0", false, false).
			var include = false;
			var exclude = false;
			String key = null;

			int groupId = group.getId();
			if (R.id.rgReadStateNew == groupId)
			{
				key = "0";
				include = R.id.rbReadStateNewContain == id;
				exclude = R.id.rbReadStateNewNotContain == id;
			}
			else if (R.id.rgReadStateRead == groupId)
			{
				key = "1";
				include = R.id.rbReadStateReadContain == id;
				exclude = R.id.rbReadStateReadNotContain == id;
			}
			else if (R.id.rgReadStateMod == groupId)
			{
				key = "2";
				include = R.id.rbReadStateModContain == id;
				exclude = R.id.rbReadStateModNotContain == id;
			}
			else
			{
				// Groups other than the three read state groups are ignored.
				return;
			}

			vm.onReadStateChange(key, include, exclude);
		};

		rgReadStateNew = view.findViewById(R.id.rgReadStateNew);
		rgReadStateRead = view.findViewById(R.id.rgReadStateRead);
		rgReadStateMod = view.findViewById(R.id.rgReadStateMod);

		rgReadStateNew.setOnCheckedChangeListener(listenerReadState);
		rgReadStateRead.setOnCheckedChangeListener(listenerReadState);
		rgReadStateMod.setOnCheckedChangeListener(listenerReadState);

		CompoundButton.OnCheckedChangeListener listenerReadIndex = (buttonView, isChecked) ->
		{
			vm.onReadStateForIndexChange(isChecked);
		};

		cbReadStateForIndex = view.findViewById(R.id.cbReadStateForIndex);
		cbReadStateForIndex.setOnCheckedChangeListener(listenerReadIndex);

		rgNovelType = view.findViewById(R.id.rgNovelType);
		// Serial maps to 2 and short story to 1. Any other id, including -1 when the group is
		// cleared, maps to 0, meaning no condition. setConditionNovelType reads the same codes
		// back.
		rgNovelType.setOnCheckedChangeListener((group, id) -> {
			if (R.id.rbNovelTypeRensai == id)
				vm.onNovelTypeChange(2);
			else if (R.id.rbNovelTypeTanpen == id)
				vm.onNovelTypeChange(1);
			else
				vm.onNovelTypeChange(0);
		});

		rgNovelState = view.findViewById(R.id.rgNovelState);
		// In progress maps to 1, finished to 2, and anything else to 0, matching
		// setConditionNovelState.
		rgNovelState.setOnCheckedChangeListener((group, id) -> {
			if (R.id.rbNovelStateGoingOn == id)
				vm.onNovelStateChange(1);
			else if (R.id.rbNovelStateEnd == id)
				vm.onNovelStateChange(2);
			else
				vm.onNovelStateChange(0);
		});

		rgReadingState = view.findViewById(R.id.rgReadingState);
		// Reading maps to 1, done to 2, and anything else to 0, matching
		// setConditionNovelReadingState.
		rgReadingState.setOnCheckedChangeListener((group, id) -> {
			if (R.id.rbReadingStateReading == id)
				vm.onReadingStateChange(1);
			else if (R.id.rbReadingStateDone == id)
				vm.onReadingStateChange(2);
			else
				vm.onReadingStateChange(0);
		});

		// Each site check box sends its own code, "0" to "3", with its checked state. Adding or
		// removing a site means changing this lambda and setConditionSite together.
		CompoundButton.OnCheckedChangeListener listenerSite = (button, checked) ->
		{
			String site = null;
			int id = button.getId();
			if (R.id.checkboxSiteYomou == id)
				site = "0";
			else if (R.id.checkboxSiteNoc == id)
				site = "1";
			else if (R.id.checkboxSiteMoon == id)
				site = "2";
			else if (R.id.checkboxSiteMid == id)
				site = "3";
			else
				return;

			vm.onSiteChange(site, checked);
		};

		cbSiteYomou = view.findViewById(R.id.checkboxSiteYomou);
		cbSiteNoc = view.findViewById(R.id.checkboxSiteNoc);
		cbSiteMoon = view.findViewById(R.id.checkboxSiteMoon);
		cbSiteMid = view.findViewById(R.id.checkboxSiteMid);

		cbSiteYomou.setOnCheckedChangeListener(listenerSite);
		cbSiteNoc.setOnCheckedChangeListener(listenerSite);
		cbSiteMoon.setOnCheckedChangeListener(listenerSite);
		cbSiteMid.setOnCheckedChangeListener(listenerSite);

		// The codes do not follow the box order: auto sends "2" and manual sends "1".
		// setConditionLockState uses the same mapping.
		CompoundButton.OnCheckedChangeListener listenerLockState = (button, checked) ->
		{
			String lock = null;
			int id = button.getId();
			if (R.id.checkboxLockStateNone == id)
				lock = "0";
			else if (R.id.checkboxLockStateAuto == id)
				lock = "2";
			else if (R.id.checkboxLockStateManual == id)
				lock = "1";
			else if (R.id.checkboxLockStateNoSearchResult == id)
				lock = "3";
			else if (R.id.checkboxLockStateNeedAgeAuth == id)
				lock = "4";
			else if (R.id.checkboxLockStateDeleted == id)
				lock = "5";
			else
				return;

			vm.onLockChange(lock, checked);
		};

		cbNone = view.findViewById(R.id.checkboxLockStateNone);
		cbAuto = view.findViewById(R.id.checkboxLockStateAuto);
		cbManual = view.findViewById(R.id.checkboxLockStateManual);
		cbNoRes = view.findViewById(R.id.checkboxLockStateNoSearchResult);
		cbDeleted = view.findViewById(R.id.checkboxLockStateDeleted);
		cbAge = view.findViewById(R.id.checkboxLockStateNeedAgeAuth);

		cbNone.setOnCheckedChangeListener(listenerLockState);
		cbAuto.setOnCheckedChangeListener(listenerLockState);
		cbManual.setOnCheckedChangeListener(listenerLockState);
		cbNoRes.setOnCheckedChangeListener(listenerLockState);
		cbDeleted.setOnCheckedChangeListener(listenerLockState);
		cbAge.setOnCheckedChangeListener(listenerLockState);

		// The local named site holds an import type code, "0" to "2", matching
		// setConditionImportType.
		CompoundButton.OnCheckedChangeListener listenerImportType = (button, checked) ->
		{
			String site = null;
			int id = button.getId();
			if (R.id.checkboxImportTypeNormal == id)
				site = "0";
			else if (R.id.checkboxImportTypeTrial == id)
				site = "1";
			else if (R.id.checkboxImportTypeExcluded == id)
				site = "2";
			else
				return;

			vm.onImportTypeChange(site, checked);
		};

		cbNormal = view.findViewById(R.id.checkboxImportTypeNormal);
		cbTrial = view.findViewById(R.id.checkboxImportTypeTrial);
		cbExcluded = view.findViewById(R.id.checkboxImportTypeExcluded);

		cbNormal.setOnCheckedChangeListener(listenerImportType);
		cbTrial.setOnCheckedChangeListener(listenerImportType);
		cbExcluded.setOnCheckedChangeListener(listenerImportType);

		// Built last so that it wraps views that already exist in the inflated layout.
		progressManager = new ProgressVisibilityManager(view.findViewById(R.id.container), view.findViewById(android.R.id.progress), view.findViewById(android.R.id.empty));
	}

	/**
	 * Rebuilds one container's rows from scratch on each emission. A null list leaves the existing
	 * rows as they are, while an empty list clears them. Each row's delete and edit buttons carry
	 * the item's FilterSubBean as their view tag, so the click handler reads the condition from
	 * the button rather than from the loop variable.
	 */
	private void updateRemovableConditions(int containerId, int editVisibility, List<FilterEditViewModel.RemovableListItem> items)
	{
		// The view can be gone when an emission arrives, and findViewById on the container needs
		// it.
		View view = getView();
		if (view == null)
			return;

		if (items == null)
			return;

		LinearLayout container = view.findViewById(containerId);
		container.removeAllViews();
		for (FilterEditViewModel.RemovableListItem item : items)
		{
			View row = inflater.inflate(R.layout.list_item_filter_condition, container, false);
			TextView text1 = row.findViewById(android.R.id.text1);
			TextView text2 = row.findViewById(android.R.id.text2);
			ImageButton btnDelete = row.findViewById(R.id.btnDelete);
			ImageButton btnEdit = row.findViewById(R.id.btnEdit);

			text1.setText(item.text1);
			text2.setText(item.text2);
			// A row with an empty or null second line shows only text1.
			text2.setVisibility(TextUtils.isEmpty(item.text2) ? GONE : VISIBLE);
			btnDelete.setTag(item.filterSub);
			btnDelete.setOnClickListener(v -> {
				var filterSub = (FilterSubBean)v.getTag();
				vm.onRemoveRemovableConditionClick(filterSub);
			});
			btnEdit.setTag(item.filterSub);
			btnEdit.setOnClickListener(v -> {
				var filterSub = (FilterSubBean)v.getTag();
				vm.onEditRemovableConditionClick(filterSub);
			});
			btnEdit.setVisibility(editVisibility);

			container.addView(row);
		}
	}

	/**
	 * Include is tested before exclude, so a state present in both shows as contain. For example,
	 * a new state in both include and exclude checks rbReadStateNewContain. A state in neither
	 * selects the not-set button.
	 */
	public void setConditionNovelReadState(ReadState include, ReadState exclude)
	{
		View view = getView();
		if (view == null)
			return;

		rgReadStateNew.check(include.hasConditionNew() ? R.id.rbReadStateNewContain
				: (exclude.hasConditionNew() ? R.id.rbReadStateNewNotContain : R.id.rbReadStateNewNotSet));
		rgReadStateRead.check(include.hasConditionRead() ? R.id.rbReadStateReadContain
				: (exclude.hasConditionRead() ? R.id.rbReadStateReadNotContain : R.id.rbReadStateReadNotSet));
		rgReadStateMod.check(include.hasConditionMod() ? R.id.rbReadStateModContain
				: (exclude.hasConditionMod() ? R.id.rbReadStateModNotContain : R.id.rbReadStateModNotSet));
	}

	/**
	 * Only the first entry decides the box: condition "1" checks it, and a null or empty list, a
	 * null entry or any other code unchecks it.
	 */
	private void setConditionNovelReadStateIndex(List<FilterSubBean> list)
	{
		View view = getView();
		if (view == null)
			return;

		boolean checked = false;
		if (list != null && !list.isEmpty())
		{
			var filterSub = list.get(0);
			if (filterSub != null && "1".equals(filterSub.getCondition()))
				checked = true;
		}
		cbReadStateForIndex.setChecked(checked);
	}

	private void setConditionNovelType(FilterBean filter)
	{
		View view = getView();
		if (view == null)
			return;

		// Codes 2 and 1 select serial and short story. Any other value selects not set, so
		// unexpected codes show as no condition.
		int type = filter.getNovelType();
		int id;
		switch (type)
		{
		case 2:
			id = R.id.rbNovelTypeRensai;
			break;

		case 1:
			id = R.id.rbNovelTypeTanpen;
			break;

		default:
			id = R.id.rbNovelTypeNotSet;
		}

		rgNovelType.check(id);
	}

	private void setConditionNovelState(FilterBean filter)
	{
		View view = getView();
		if (view == null)
			return;

		// Codes 1 and 2 select in progress and finished. Any other value selects not set.
		int type = filter.getNovelState();
		int id;
		switch (type)
		{
		case 1:
			id = R.id.rbNovelStateGoingOn;
			break;

		case 2:
			id = R.id.rbNovelStateEnd;
			break;

		default:
			id = R.id.rbNovelStateNotSet;
		}

		rgNovelState.check(id);
	}

	private void setConditionNovelReadingState(FilterBean filter)
	{
		View view = getView();
		if (view == null)
			return;

		// Codes 1 and 2 select reading and done. Any other value selects not set.
		int type = filter.getReadingState();
		int id;
		switch (type)
		{
		case 1:
			id = R.id.rbReadingStateReading;
			break;

		case 2:
			id = R.id.rbReadingStateDone;
			break;

		default:
			id = R.id.rbReadingStateNotSet;
		}

		rgReadingState.check(id);
	}

	/**
	 * All boxes are cleared first so that sites missing from the list end up unchecked. Entries of
	 * other filter types and unknown codes are skipped. With a null list every box stays
	 * unchecked.
	 */
	private void setConditionSite(List<FilterSubBean> list)
	{
		View view = getView();
		if (view == null)
			return;

		cbSiteYomou.setChecked(false);
		cbSiteNoc.setChecked(false);
		cbSiteMoon.setChecked(false);
		cbSiteMid.setChecked(false);

		if (list == null)
			return;

		for (var item : list)
		{
			if (!FilterType.Site.equals(item.getFilterType()))
				continue;

			var filter = item.getCondition();
			if ("0".equals(filter))
				cbSiteYomou.setChecked(true);
			else if ("1".equals(filter))
				cbSiteNoc.setChecked(true);
			else if ("2".equals(filter))
				cbSiteMoon.setChecked(true);
			else if ("3".equals(filter))
				cbSiteMid.setChecked(true);
		}
	}

	/**
	 * Same clear-then-set pattern as setConditionSite, with the lock codes from initView, where
	 * "2" is auto and "1" is manual. Entries whose type is not LockState are skipped.
	 */
	private void setConditionLockState(List<FilterSubBean> list)
	{
		View view = getView();
		if (view == null)
			return;

		cbNone.setChecked(false);
		cbAuto.setChecked(false);
		cbManual.setChecked(false);
		cbNoRes.setChecked(false);
		cbAge.setChecked(false);
		cbDeleted.setChecked(false);

		if (list == null)
			return;

		for (var item : list)
		{
			if (!FilterType.LockState.equals(item.getFilterType()))
				continue;

			var filter = item.getCondition();
			if ("0".equals(filter))
				cbNone.setChecked(true);
			else if ("2".equals(filter))
				cbAuto.setChecked(true);
			else if ("1".equals(filter))
				cbManual.setChecked(true);
			else if ("3".equals(filter))
				cbNoRes.setChecked(true);
			else if ("4".equals(filter))
				cbAge.setChecked(true);
			else if ("5".equals(filter))
				cbDeleted.setChecked(true);
		}
	}

	/**
	 * Same clear-then-set pattern for the three import type codes. Entries whose type is not
	 * ImportType are skipped.
	 */
	private void setConditionImportType(List<FilterSubBean> list)
	{
		View view = getView();
		if (view == null)
			return;

		cbNormal.setChecked(false);
		cbTrial.setChecked(false);
		cbExcluded.setChecked(false);

		if (list == null)
			return;

		for (var item : list)
		{
			if (!FilterType.ImportType.equals(item.getFilterType()))
				continue;

			var filter = item.getCondition();
			if ("0".equals(filter))
				cbNormal.setChecked(true);
			else if ("1".equals(filter))
				cbTrial.setChecked(true);
			else if ("2".equals(filter))
				cbExcluded.setChecked(true);
		}
	}

	/**
	 * Stores the condition being deleted in the confirm dialog's params. getFilterCondition reads
	 * it back under the same key when the dialog result arrives.
	 */
	private void putFilterCondition(@NonNull Bundle args, FilterSubBean filterBean)
	{
		args.putSerializable(KEY_FILTER_BEAN, filterBean);
	}

	private FilterSubBean getFilterCondition(@NonNull Bundle args)
	{
		return (FilterSubBean)SerializeUtil.get(args, KEY_FILTER_BEAN);
	}

	private void setupFragmentResultListener()
	{
		// The common dialog listener reacts only when the request code equals the delete message
		// string id set in setupEvent. It then recovers the condition from the returned params and
		// passes it to onConfirmedDelete.
		CommonDialogFragment.resultListener(this, (requestCode, resultCode, data) ->
		{
			if (R.string.filter_delete_condition_message == requestCode)
			{
				var filter = getFilterCondition(data);
				vm.onConfirmedDelete(filter);
			}
		});
		// The condition picker and the date range dialog both finish in the same view model
		// handler.
		SelectFilterConditionDialogFragment.resultListener(this, vm::onSelectConditionDialogPositiveClose);
		FilterDateRangeDialogFragment.resultListener(this, vm::onSelectConditionDialogPositiveClose);
		SelectTagDialogFragment.resultListener(this, vm::onTagSelectDialogPositiveClosed);
		SelectKeywordDialogFragment.resultListener(this, vm::onSelectKeywordDialogPositiveClosed);
	}

	/**
	 * Turns view model events into dialogs. Each event is tied to the view lifecycle owner, so
	 * dialogs are opened only while the view exists.
	 */
	private void setupEvent(LifecycleOwner lco)
	{
		// The dialog title comes from the condition's type. The delete message string id doubles
		// as the request code that setupFragmentResultListener checks.
		Event.observe(vm.confirmDeleteEvent, lco, (filter, type) ->
		{
			var args = new Bundle();
			putFilterCondition(args, filter);
			new CommonDialogFragment.Builder(this)
					.title(type.text())
					.message(R.string.filter_delete_condition_message)
					.requestCode(R.string.filter_delete_condition_message)
					.params(args)
					.positive(R.string.ok)
					.negative(R.string.cancel)
					.show();
		});

		// Each remaining event passes the view model's state object straight to the matching
		// dialog's show method.
		Event.observe(vm.selectFilterConditionEvent, lco, state -> SelectFilterConditionDialogFragment.show(this, state));
		Event.observe(vm.showFilterDateRangeEvent, lco, state -> FilterDateRangeDialogFragment.show(this, state));
		Event.observe(vm.showSelectTagEvent, lco, state -> SelectTagDialogFragment.show(this, state));
		Event.observe(vm.showSelectKeywordEvent, lco, state -> SelectKeywordDialogFragment.show(this, state));
	}
}

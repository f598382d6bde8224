/*
 * Hosts the novel, writer and by-writer list screens, swapping a single list fragment into the
 * main container whenever the view model fires a navigation event. onCreate gets the view model
 * and subscribes to its events. onPostCreate asks for the novel list only on a fresh start, so a
 * restored activity keeps its fragment stack. setContent checks the first-run flags and either
 * opens the initial preferences or offers a full restore from a zip backup. Action mode state is
 * kept in the view model, and finish only closes the screen when it is called twice within two
 * seconds.
 */
package com.ralvevo.naroureader.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.ActionMode;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.dialogs.CommonDialogFragment;
import com.ralvevo.naroureader.domain.usecases.GetNameByUriUseCase;
import com.ralvevo.naroureader.enums.ListType;
import com.ralvevo.naroureader.enums.MimeType;
import com.ralvevo.naroureader.fragments.NovelListParentFragment;
import com.ralvevo.naroureader.services.FullBackupService;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.FilterManager;
import com.ralvevo.naroureader.utils.MessageUtils;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.viewmodel.NovelListActivityViewModel;
import com.ralvevo.naroureader.viewmodel.NovelListParentViewModel;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;

import java.util.Calendar;

public class NovelListActivity extends ReaderActivityBase {
	private NovelListActivityViewModel vm;
    /**
     * Built from the module's context, so the NEW_TASK flag is needed. CLEAR_TOP brings an
     * existing instance forward and drops the activities stacked above it.
     */
    public static Intent provideIntent() {
        Intent i = new Intent(RootModule.getContext(), NovelListActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    @Override protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // super.onCreate has already run setContent, which does not touch vm. The view model must
        // exist before setupEvent subscribes and before onPostCreate calls toNovelList.
        vm = StatefulViewModelProvider.get(this, NovelListActivityViewModel.FACTORY);
        setupEvent();
    }

    /**
     * Holds the time in milliseconds of the last finish call that only showed the warning.
     * Starting at 0 makes the first call always warn.
     */
    private long lastBackKeyPressed = 0L;
    @Override public void finish() {
        Calendar cal = Calendar.getInstance();
        long current = cal.getTimeInMillis();
        // Example: a call at 10000 warns and records 10000. A call at 11500 is below 12000 and
        // finishes. A call at 12500 instead warns again and records the new time.
        if (current < lastBackKeyPressed + 2000) {
            super.finish();
        } else {
            MessageUtils.showToast(this, R.string.novel_list_finish_alert);
            lastBackKeyPressed = current;
        }
    }

    @Override public void onPostCreate(Bundle savedInstance) {
        // On restore, the fragment manager brings back the previous list, so requesting the novel
        // list again would stack a duplicate.
        if (savedInstance == null) {
            toNovelList();
        }
        super.onPostCreate(savedInstance);
    }

    @Override protected int getContentViewResId() { return R.layout.activity_base_layout; }
    
    @Override public void setContent(Intent intent, Bundle savedInstance) {
        GS gs = GS.gs();
        // The public first-run check wins over the private one. Whichever branch runs calls
        // resetFirstRun before it navigates or shows the hint.
        if (gs.isPublicFirstRun()) {
            gs.resetFirstRun();
            NavigationUtil.startActivity(this, InitialPreferenceActivity.provideIntent());
        } else if (gs.isPrivateFirstRun()) {
            gs.resetFirstRun();
            showFullRestoreHint();
        }
    }


    @Override
    protected ActionBarDrawerToggle getDrawerListener(DrawerLayout drawerLayout) {
        return new ActionBarDrawerToggle(this, drawerLayout,
                R.string.navi_drawer_open,
                R.string.navi_drawer_close);
    }

    public void toNovelList() {
    	vm.onRequestMoveNovelList();
    }

    @Override
    public ActionMode startReaderActionMode(ActionMode.Callback callback) {
        // The LiveData value is null until first set. Boolean.TRUE.equals treats null as not
        // started. Returning null gives the caller no action mode.
        if (Boolean.TRUE.equals(vm.actionModeStarted.getValue())) {
            return null;
        } else {
            return startSupportActionMode(callback);
        }
    }

    @Override
    public void onCreateReaderActionMode() {
        // Stored in the view model instead of the base class flag, because this class overrides
        // all three action mode callbacks.
        vm.actionModeStarted.setValue(true);
    }

    @Override
    public void onDestroyReaderActionMode() {
        vm.actionModeStarted.setValue(false);
    }

    public void showFilterEdit(FilterBean filterBean) {
        Intent i = FilterEditActivity.provideIntent(this, filterBean);
        startActivity(i);
    }

    private void setupEvent() {
    	Event.observe(vm.showFilterEditEvent, this, this::showFilterEdit);
    	Event.observe(vm.moveToWriterListEvent, this, this::moveToWriterList);
    	Event.observe(vm.moveToNovelListEvent, this, this::moveToNovelList);
        Event.observe(vm.moveToByWriterListEvent, this, this::moveToByWriterList);
	}
    
    private void moveToWriterList(Boolean aBoolean) {
    	ListType listType = ListType.Writer;
    	moveFragment(NovelListParentViewModel.newArguments(listType, null, null), listType.name(), false);
    }

    private void moveToByWriterList(Boolean aBoolean) {
        ListType listType = ListType.ByWriter;
        moveFragment(NovelListParentViewModel.newArguments(listType, null, null), listType.name(), false);
    }

	/**
	 * A non-null filter pushes the list onto the back stack so Back returns to the previous list.
	 * The plain novel list with a null filter replaces the fragment without a back stack entry.
	 */
	private void moveToNovelList(FilterManager filterManager, Integer index) {
        ListType listType = ListType.Novel;
        moveFragment(NovelListParentViewModel.newArguments(listType, filterManager, index), listType.name(), filterManager != null);
	}
	
    private void moveFragment(Bundle bundle, String navName, boolean needBackStack) {
    	// For example, the Novel list gets the back stack name "…NovelListParentFragment@Novel". A
    	// null navName gives an empty name.
    	String backStackName = navName == null ? "" : NovelListParentFragment.class.getName() + "@" + navName;
    	NavigationUtil.moveFragment(this, NovelListParentFragment.class, bundle, R.id.fragmentContainer, backStackName, needBackStack);
	}

    // Full Backup system
    private void showFullRestoreHint() {
        // Registering here works because setContent runs from the base onCreate, and a result
        // launcher must be registered before the activity starts. A cancelled picker returns a
        // null uri and is ignored.
        mFullRestoreLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri == null) return;

           // A null display name is reported as a failed restore. Otherwise the uri travels as a
           // string in the confirm dialog's params and is read back in the result listener.
           GetNameByUriUseCase.with(uri).on(NovelListActivity.this).then(name -> {
               if (name == null) {
                   MessageUtils.showToast(this, R.string.full_restore_failed);
                   return;
               }
               String msg = getString(R.string.full_restore_confirm_message, name);
               Bundle bundle = new Bundle();
               bundle.putString("KEY_ITEM", uri.toString());
               new CommonDialogFragment.Builder(this).title(R.string.full_restore).message(msg)
                       .requestCode(R.string.full_restore).params(bundle).positive(R.string.ok).negative(R.string.cancel).show();
           }).once();
        });

        new CommonDialogFragment.Builder(this).title(R.string.full_restore_hint_title).message(R.string.full_restore_hint_message)
                .positive(R.string.full_restore_hint_positive_button).negative(R.string.full_restore_hint_negative_button)
                .requestCode(R.string.full_restore_hint_title).show();

        // A single listener serves both dialogs and tells them apart by request code, which reuses
        // each dialog's string resource id.
        CommonDialogFragment.resultListener(this, (requestCode, resultCode, params) -> {
            if (requestCode == R.string.full_restore_hint_title) {
                mFullRestoreLauncher.launch(MimeType.ApplicationZip.value);
            } else if (requestCode == R.string.full_restore) {
                Uri uri = null;
                String uriStr = null;
                if (params != null) {
                    uriStr = params.getString("KEY_ITEM");
                }
                // A missing or unparsable param leaves uri null, and then no restore is started.
                if (uriStr != null) uri = Uri.parse(uriStr);
                if (uri == null) return;
                FullBackupService.kick(this, uri, 10400);
            }
        });
    }

    /**
     * Assigned only in showFullRestoreHint, and then used by the listener for the hint dialog.
     */
    private ActivityResultLauncher mFullRestoreLauncher;
}

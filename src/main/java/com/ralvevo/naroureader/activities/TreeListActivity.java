/*
 * Shows TreeListFragment and returns a VMState to whoever started it. PickItemContract builds the
 * start intent from an input VMState's bundle and rebuilds a VMState from the returned extras.
 * Inside, the activity observes the result LiveData of TreeListActivityViewModel. When a state
 * arrives, it sets RESULT_OK with that state's bundle and finishes. Up navigation finishes without
 * setting a result.
 */
package com.ralvevo.naroureader.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.delegates.ThemeDelegate;
import com.ralvevo.naroureader.fragments.TreeListFragment;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;
import com.ralvevo.naroureader.viewmodel.TreeListActivityViewModel;
import com.ralvevo.naroureader.viewmodel.VMState;

public class TreeListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        RootModule.init(this);
        ThemeDelegate.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty_frame_layout);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();

        // Enable the Up button
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        TreeListActivityViewModel vm = StatefulViewModelProvider.get(this, TreeListActivityViewModel.class);
        vm.result.observe(this, state -> {
            // The returned extras are the state's own bundle, so parseResult can rebuild it with
            // VMState.fromBundle.
            setResult(RESULT_OK, new Intent().putExtras(state.toBundle()));
            finish();
        });


        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores TreeListFragment.
        if (savedInstanceState == null) {
            NavigationUtil.moveFragment(this, TreeListFragment.class, null, R.id.fragmentContainer, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes without calling setResult, so the caller gets RESULT_CANCELED and
        // parseResult returns null.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class PickItemContract extends ActivityResultContract<VMState, VMState> {

        @Override
        public Intent createIntent(Context context, VMState input) {
            // The input's bundle becomes the extras, so input must not be null because toBundle is
            // called on it.
            return new Intent(context, TreeListActivity.class)
                    .putExtras(input.toBundle());
        }

        @Override
        public VMState parseResult(int resultCode, Intent intent) {
            // Any code other than RESULT_OK, or a missing intent, yields null, so callers of the
            // contract must handle a null result.
            if (resultCode == RESULT_OK && intent != null) {
                return VMState.fromBundle(intent.getExtras());
            }
            return null;
        }
    }
}

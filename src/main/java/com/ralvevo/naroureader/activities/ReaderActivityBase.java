/*
 * Common base for the reader activities: it applies the theme, inflates the layout, installs the
 * toolbar and an optional navigation drawer, and routes fragment moves and tablet detection
 * through ReaderActivityDelegate. onCreate initialises RootModule and the theme before super, then
 * creates the delegate, sets the layout, calls setContent only on a fresh start, and finally wires
 * the drawer and action bar. Back first closes an open drawer, then offers the key to the main and
 * left fragments, and only then falls back to the default. A flag that the action mode callbacks
 * set and clear stops a second reader action mode from starting.
 */
package com.ralvevo.naroureader.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.ReaderActionMode;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.delegates.ActionBarDelegate;
import com.ralvevo.naroureader.delegates.ReaderActivityDelegate;
import com.ralvevo.naroureader.delegates.ThemeDelegate;
import com.ralvevo.naroureader.fragments.ReaderFragmentBase;

public abstract class ReaderActivityBase extends AppCompatActivity implements ReaderActionMode.Callback {
    private static final String TAG = "ReaderActivityBase";

    protected ReaderActivityDelegate mDelegate;

    /**
     * Called from onCreate on a fresh start, and from onNewIntent with a null bundle. Subclasses
     * place their initial fragments or navigation here.
     */
    public abstract void setContent(Intent intent, Bundle savedInstance);

    @Override protected void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setContent runs again for each new intent delivered to an existing instance.
        setContent(intent, null);
    }

    protected int getContentViewResId() {
        // Depends on mDelegate, so it is only valid once onCreate has created the delegate.
        return isTablet() ? R.layout.activity_tablet_base_layout : R.layout.activity_base_layout;
    }

    protected ActionBarDelegate mActionBar;

    @Override protected void onCreate(Bundle savedInstance) {
        // Both run before super.onCreate so the theme is in place before any view is inflated.
        RootModule.init(this);
        ThemeDelegate.applyTheme(this);
        super.onCreate(savedInstance);

        // Created before setContentView because getContentViewResId may ask isTablet, which reads
        // the delegate.
        mDelegate = new ReaderActivityDelegate(this);
        setContentView(getContentViewResId());
        // Skipped on restore, where the framework rebuilds the fragments.
        if (savedInstance == null) setContent(getIntent(), null);
        setNavigationDrawer();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mActionBar = new ActionBarDelegate(this);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override protected void onDestroy() {
        // Cleared so later callbacks, which all null-check the toggle, ignore it.
        mDrawerToggle = null;
        super.onDestroy();
    }

    // Drawer navigation

    private DrawerLayout mDrawerLayout;
    private NavigationView mDrawerView;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * No drawer by default. Subclasses override this to return a toggle bound to the given layout.
     */
    protected ActionBarDrawerToggle getDrawerListener(DrawerLayout drawerLayout) {
        return null;
    }

    protected void setNavigationDrawer() {
        mDrawerView = findViewById(R.id.left_drawer);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerToggle = getDrawerListener(mDrawerLayout);

        // The drawer is wired only when the layout has a drawer and the subclass supplies a
        // toggle.
        if (mDrawerLayout == null || mDrawerToggle == null) return;
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    public void closeDrawer() {
        if (mDrawerLayout != null) mDrawerLayout.closeDrawers();
    }

    @Override protected void onPostCreate(Bundle savedInstance) {
        super.onPostCreate(savedInstance);
        // Syncs the indicator with the drawer's restored open state after the base post-create
        // runs.
        if (mDrawerToggle != null) mDrawerToggle.syncState();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // No options menu is shown while the drawer is open.
        if ((mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerView))) return false;
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // With a toggle, Home opens or closes the drawer. Without one, Home finishes the activity.
        // An unconsumed item still reaches super.
        if (android.R.id.home == item.getItemId()) {
            if (mDrawerToggle != null) {
                if (mDrawerToggle.onOptionsItemSelected(item)) {
                    return true;
                }
            } else {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void onBackPressed() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerView)) {
            closeDrawer();
            return;
        }
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.fragmentContainer);
        Fragment left = manager.findFragmentById(R.id.leftPanel);
        // The instanceof checks skip empty containers and other fragment types. The main container
        // gets the key before the left panel.
        boolean fragmentBackKeyHandled = fragment instanceof ReaderFragmentBase &&
                ((ReaderFragmentBase) fragment).onBackKeyDown();
        if (fragmentBackKeyHandled) return;
        boolean leftBackKeyHandled = left instanceof ReaderFragmentBase &&
                ((ReaderFragmentBase) left).onBackKeyDown();
        if (leftBackKeyHandled) return;
        super.onBackPressed();
    }

    public boolean isTablet() { return mDelegate.isTablet(); }

    public void moveFragment(Class<? extends Fragment> clz, Bundle params, int containerId, boolean needBackStack) {
        mDelegate.moveFragment(clz, params, containerId, needBackStack);
    }

    public void moveFragment(Class<? extends Fragment> clz, Bundle params, boolean needBackStack) {
        mDelegate.moveFragment(clz, params, needBackStack);
    }

    // Action Mode
    private boolean mIsActionMode;
    /**
     * Subclasses must report the start and end through the two callbacks below, since only they
     * set and clear the flag.
     */
    @Override public ActionMode startReaderActionMode(ActionMode.Callback callback) {
        if (mIsActionMode) return null;
        return startSupportActionMode(callback);
    }

    @Override public void onCreateReaderActionMode() { mIsActionMode = true; }

    @Override public void onDestroyReaderActionMode() { mIsActionMode = false; }
}

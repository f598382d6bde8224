/*
 * Hosts the paged novel reader: a ViewPager fed by ViewerPagerAdapter shows the pages, while
 * ViewerActivityViewModel holds the state and makes the decisions. onCreate prepares the settings,
 * theme, view model, an optional interstitial ad and the dialog result listeners, then inflates
 * the layout and calls setupView. setupView wires the views, observes the view model's LiveData
 * values and Event streams, and turns every user input into a vm call. Those inputs are the
 * options menu, hardware keys, the draggable control pad, the floating button with its submenu,
 * and dialog results. The view model answers through the observed values, which move the pager,
 * retitle the toolbar, and toggle visibility, orientation, brightness, system bars and gesture
 * exclusion. finish is intercepted so an available interstitial is shown first; the ad's callback
 * then calls finish again.
 */
package com.ralvevo.naroureader.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;

import com.google.android.material.snackbar.Snackbar;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.ReaderActionMode;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.SearchActionMode;
import com.ralvevo.naroureader.ViewerActionButtonActions;
import com.ralvevo.naroureader.adapters.ViewerPagerAdapter;
import com.ralvevo.naroureader.ads.AdModule;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.compat.CompatUtil;
import com.ralvevo.naroureader.customviews.ControlPad;
import com.ralvevo.naroureader.customviews.CustomImageButton;
import com.ralvevo.naroureader.customviews.EmptyView;
import com.ralvevo.naroureader.customviews.FloatingSubmenuManager;
import com.ralvevo.naroureader.customviews.ViewPager;
import com.ralvevo.naroureader.delegates.ActionBarDelegate;
import com.ralvevo.naroureader.delegates.ReaderActivityDelegate;
import com.ralvevo.naroureader.delegates.ThemeDelegate;
import com.ralvevo.naroureader.dialogs.CommonDialogFragment;
import com.ralvevo.naroureader.dialogs.NovelInfoDialogFragment;
import com.ralvevo.naroureader.dialogs.ViewerPreferenceDialog;
import com.ralvevo.naroureader.domain.entities.PageInfo;
import com.ralvevo.naroureader.enums.MimeType;
import com.ralvevo.naroureader.interfaces.InterstitialAd;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.CookieUtil;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.MessageUtils;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;
import com.ralvevo.naroureader.viewmodel.ViewerActivityState;
import com.ralvevo.naroureader.viewmodel.ViewerActivityViewModel;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Implements ReaderActionMode.Callback so that reader views start their support action mode
 * through this activity, which allows only one at a time through isActionMode.
 */
public class ViewerActivity extends AppCompatActivity implements ReaderActionMode.Callback {
    private static final String TAG = "ViewerActivity";
    /**
     * Created in setupView and set to null in onDestroy; onOptionsItemSelected checks it before
     * using the adapter.
     */
    private @Nullable ViewPager viewPager;
    private @Nullable ViewerPagerAdapter adapter;
    private EmptyView mEmptyView;
    private RelativeLayout mLayout;
    /**
     * The control pad is removed from mLayout and added back with new margins each time its
     * position changes.
     */
    private ControlPad mCtrl;
    private CustomImageButton mImageButton;
    private FloatingSubmenuManager mFloatingSubmenuManager;

    /**
     * Created the first time isSearchActionMode becomes true and reused for later searches.
     */
    private SearchActionMode mSearchActionMode;
    /**
     * Latest mapping from control-pad gestures to action codes, taken from vm.controlPadActions
     * and read in onAction.
     */
    private ViewerActionButtonActions mViewerActions;
    private ActionBarDelegate actionBar;

    /**
     * The two gesture-exclusion strips are mutated in place; exclusionRectangles wraps these same
     * Rect instances, so updating them and passing the list reports the new bounds.
     */
    private final Rect exclusionRectStart = new Rect();
    private final Rect exclusionRectEnd = new Rect();
    /**
     * Strip width in pixels, computed in onCreate as 200dp times the display density; for example,
     * a density of 2.75 gives 550px.
     */
    private int exclusionWidth;
    private final List<Rect> exclusionRectangles = Arrays.asList(exclusionRectStart, exclusionRectEnd);

    private ViewerActivityViewModel vm;
    /**
     * Set and cleared by onCreateReaderActionMode and onDestroyReaderActionMode. This flag is
     * separate from vm.isActionMode(), which dispatchKeyEvent consults.
     */
    private boolean isActionMode;

    /**
     * Assigned only when the ad type setting is 1; it stays null otherwise, and finish then closes
     * directly.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Builds the launch intent by copying the state's bundle into the extras.
     */
    public static Intent provideIntent(Context context, ViewerActivityState state) {
        Intent intent = new Intent(context, ViewerActivity.class);
        intent.putExtras(state.toBundle());
        return intent;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings and the theme are prepared before super.onCreate, so any fragments restored
        // there and the layout inflated later use the applied theme.
        RootModule.init(this);
        ThemeDelegate.applyTheme(this);
        super.onCreate(savedInstanceState);

        AdModule.initialize(this);

        // The view model must exist before setupResultListener and setupView, since both pass it
        // or its methods to listeners.
        vm = StatefulViewModelProvider.get(this, ViewerActivityViewModel.FACTORY);

        CookieUtil.initCookieManager();

        // 広告タイプ1: インタースティシャル
        if (1 == GS.gs().getAdType()) {
            if (null == mInterstitialAd) {
                // The callback records the current time as the last interstitial show time and
                // finishes the activity. The overridden finish below shows the ad instead of
                // closing while one is available.
                mInterstitialAd = AdModule.getInterstitial(this, () -> {
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    GS.gs().setAdLastInterstitialShowTime(currentTime);
                    ViewerActivity.this.finish();
                });
            }
        }

        // Listeners are registered on every creation, so a result from a dialog that survived
        // recreation still reaches this instance.
        setupResultListener();

        // Computed before setupView because the layout-change listener for gesture exclusion reads
        // it.
        exclusionWidth = (int) (200f * getResources().getDisplayMetrics().density);
        setContentView(R.layout.activity_viewer);
        // Must follow setContentView, since setupView looks up the inflated views by id.
        setupView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.viewer, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The show-action-bar item is always marked checked; the loop below can still hide it.
        MenuItem menuItem = menu.findItem(R.id.action_show_actionbar);
        if (menuItem != null) {
            menuItem.setChecked(true);
        }
        // When the view model disallows the menu, every item is hidden; the import and cached-view
        // items are adjusted only when items are visible.
        boolean selectable = vm.showOptionsMenu();
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(selectable);
        }
        if (selectable) {
            menuItem = menu.findItem(R.id.action_import);
            if (menuItem != null) {
                menuItem.setVisible(vm.canImport());
            }

            prepareMenuItemForCache(menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation goes through the overridden finish, so an interstitial may be shown first.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Before setupView or after onDestroy there is no pager; the item is consumed and nothing
        // happens.
        if (null == viewPager) {
            return true;
        }
        int adapterPosition = viewPager.getAdapterPosition();
        // On the adapter's last position none of the viewer actions below run; the item gets the
        // default handling instead.
        if (adapter.isLastPage(adapterPosition)) {
            // 最後のページではSuperの処理に任せる
            return super.onOptionsItemSelected(item);
        }

        int itemId = item.getItemId();
        boolean consumed = true;
        if (itemId == R.id.action_viewer_switch) {
            // The item's checked state reflects the current mode, so the inverse is passed: a
            // checked item, meaning web view is shown, sends false.
            vm.onActionShowWeb(!item.isChecked());
        } else if (itemId == R.id.action_share) {
            vm.onActionShare();
        } else if (itemId == R.id.action_internal_browser) {
            vm.onActionInternalBrowser();
        } else if (itemId == R.id.action_external_browser) {
            vm.onActionExternalBrowser();
        } else if (itemId == R.id.action_viewer_to_bottom) {
            vm.onActionScrollToBottom();
        } else if (itemId == R.id.action_viewer_to_top) {
            vm.onActionScrollToTop();
        } else if (itemId == R.id.action_info2) {
            vm.onActionShowInfoDialog();
        } else if (itemId == R.id.action_impression) {
            vm.onActionImpressionClick();
        } else if (itemId == R.id.action_reading) {
            vm.onActionSetReading();
        } else if (itemId == R.id.action_read_end) {
            vm.onActionSetReadEnd();
        } else if (itemId == R.id.action_show_actionbar) {
            vm.onActionShowActionBarClick();
        } else if (itemId == R.id.action_import) {
            vm.onActionImport();
        } else if (itemId == R.id.action_show_viewer_preference) {
            vm.onActionShowViewerPreference();
        } else if (itemId == R.id.action_viewer_report_typo) {
            vm.onActionReportTypo();
        } else if (itemId == R.id.action_viewer_search) {
            vm.onActionSearch();
        } else if (itemId == R.id.action_reload) {
            vm.onActionReload();
        } else {
            // Ids not listed, including ones from the submenu dialog that have no case here, fall
            // back to default handling and its return value.
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Every close path goes through here: home, requestCloseViewerEvent and the ad callback. With
     * ad type 1 and an available ad, the ad is shown and the activity stays open until the
     * callback from onCreate calls finish again.
     */
    @Override
    public void finish() {
        // 広告が表示できる場合は閉じる前に表示する
        if (1 == GS.gs().getAdType()) {
            if (null != mInterstitialAd && mInterstitialAd.isAvailable()) {
                mInterstitialAd.show();
                return;
            }
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cookies are saved when the activity is destroyed, including destruction for a
        // configuration change.
        CookieUtil.saveCookie(this);

        // Views are detached from their listeners and the fields cleared, so the pager, adapter
        // and widgets drop their references to this activity and its view model.
        if (null != mLayout) {
            mLayout.removeView(mCtrl);
            mLayout = null;
        }
        if (null != viewPager) {
            viewPager.clearOnPageChangeListeners();
            // Detaching the adapter makes the pager let go of it and the page fragments it
            // manages.
            viewPager.setAdapter(null);
            viewPager = null;
        }
        adapter = null;
        if (null != mImageButton) {
            mImageButton.setOnClickListener(null);
            mImageButton.setOnActionListener(null);
            mImageButton.setOnLongClickListener(null);
            mImageButton = null;
        }
        if (null != mCtrl) {
            mCtrl.setOnLongClickListener(null);
            mCtrl.setOnActionListener(null);
            mCtrl = null;
        }
        if (null != mFloatingSubmenuManager) {
            // Unhooks the submenu manager from the floating button it was attached to in
            // setupActionButton.
            mFloatingSubmenuManager.detach();
            mFloatingSubmenuManager = null;
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, configuration);
        // Forwards later changes; setupView sends the initial state, because this callback fires
        // only on a change.
        vm.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        vm.onWindowFocusChanged(hasFocus);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys are handled on both down and up, and the view model's return value decides
        // whether the key is consumed; when it is not, the key falls through to super and keeps
        // its normal effect. D-pad keys page left/right and scroll up/down on key down, unless the
        // view model is in action mode. In that case break hands the key to super for the focused
        // view. For example, DPAD_RIGHT down outside action mode calls onRequestNextPage(true) and
        // returns true, so super never sees it; D-pad key-up events always go to super.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        return vm.onVolumeKeyDown(false);
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return vm.onVolumeKeyDown(true);
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (vm.isActionMode()) break;
                        vm.onRequestNextPage(false);// 左→前
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (vm.isActionMode()) break;
                        vm.onRequestNextPage(true);// 右→次
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (vm.isActionMode()) break;
                        vm.onRequestScroll(false);// 上→上
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (vm.isActionMode()) break;
                        vm.onRequestScroll(true);// 下→下
                        return true;
                }
                break;
            case KeyEvent.ACTION_UP:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        return vm.onVolumeKeyUp();
                }
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Finds the layout's views, creates the pager, installs the input handlers, then subscribes to
     * every view-model output with this activity as lifecycle owner. The LiveData observers
     * receive values only while the activity is started and are removed on destroy.
     */
    private void setupView() {
        // Pushes the initial multi-window state before the observers attach, since
        // onMultiWindowModeChanged reports only later changes.
        vm.onMultiWindowModeChanged(CompatUtil.isInMultiWindowMode(this));

        ViewGroup pagerLayout = findViewById(R.id.pagerContainer);

        mCtrl = findViewById(R.id.controlBall);

        mImageButton = findViewById(R.id.imageButton1);

        mEmptyView = findViewById(android.R.id.empty);

        mLayout = findViewById(R.id.parentLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The delegate wraps the support action bar set on the line above, so it must be created
        // after setSupportActionBar.
        actionBar = new ActionBarDelegate(this);
        actionBar.setDisplayHomeAsUpEnabled(true);

        viewPager = new ViewPager(this);
        // A view id lets the pager's saved state be restored when the activity is recreated.
        viewPager.setId(R.id.custom_id_viewpager);
        viewPager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The pager reports adapter positions; the adapter converts a position to a page
                // number before the view model sees it.
                int number = adapter.getNumber(position);
                vm.onPageSelected(number);

            }
        });
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pagerLayout.addView(viewPager, params);

        FragmentManager fragmentManager = getSupportFragmentManager();
        adapter = new ViewerPagerAdapter(fragmentManager, vm);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);

        ViewCompat.setOnApplyWindowInsetsListener(mLayout, (view, windowInsets) -> {
            final Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Top padding equal to the status bar inset is applied only when the bottom, left and
            // right system-bar insets are all zero. With insets top=72 and the others 0, the
            // padding becomes (0,72,0,0). With bottom=126, the padding is left as it was, and
            // clearStatusBarPadding can reset it.
            boolean hasNotchOrInsetControllerNotVisibleOnCompat = 0 != insets.bottom || 0 != insets.right || 0 != insets.left;
            if (!hasNotchOrInsetControllerNotVisibleOnCompat) {
                view.setPadding(0, insets.top, 0, 0);
            }
            // Returning the default handling lets the view and its children still process the
            // insets.
            return ViewCompat.onApplyWindowInsets(view, windowInsets);
        });

        setupControlPad();
        setupActionButton();

        // actionBar::setTitle binds the receiver now, so actionBar must already have been created
        // above.
        vm.title.observe(this, actionBar::setTitle);
        // Moves the pager whenever the view model picks a page number.
        vm.currentNumber.observe(this, this::setCurrentNumber);
        vm.currentNovel.observe(this, this::onUpdateNovel);
        vm.isViewerVertical.observe(this, this::setReverseLayout);
        vm.viewerShown.observe(this, shown -> {
            // Hides the pager entirely when the view model switches it off, leaving its space to
            // other children of the container.
            viewPager.setVisibility(shown ? View.VISIBLE : View.GONE);
        });
        vm.isOverScrollEnabled.observe(this, enabled -> {
            viewPager.setOverScrollMode(enabled ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
        });

        vm.notFoundEmptyMessageShown.observe(this, shown -> {
            // The not-found text is set only when the view is shown; hiding it leaves the text
            // untouched.
            if (shown) mEmptyView.setText(R.string.viewer_not_found_message);
            mEmptyView.setVisibility(shown ? View.VISIBLE : View.GONE);
        });

        // A true value starts the search action mode with the view model's current query; a false
        // value finishes it if it was ever created.
        vm.isSearchActionMode.observe(this, actionModeActive -> {
            if (actionModeActive) {
                if (null == mSearchActionMode) {
                    mSearchActionMode = new SearchActionMode(this, mLayout, new SearchActionMode.SearchActionDelegate() {
                        // 登録と解除で同じインスタンスを使う
                        private final Observer<PageInfo> pageInfoObserver = pageInfo -> updateMatchStatus(pageInfo);

                        @Override
                        public void findAllAsync(String query) {
                            vm.findAllAsync(query);
                        }

                        @Override
                        public void findNext(boolean forward) {
                            vm.findNext(forward);
                        }

                        @Override
                        public void findFinished(String query) {
                            vm.findFinished(query);
                        }

                        @Override
                        public void onActionModeCreated() {
                            // Match status flows from currentPageInfo to the search bar only while
                            // the action mode exists; onActionModeDestroyed removes the same
                            // observer.
                            vm.currentPageInfo.observe(ViewerActivity.this, pageInfoObserver);
                        }

                        @Override
                        public void onActionModeDestroyed() {
                            vm.currentPageInfo.removeObserver(pageInfoObserver);
                        }
                    });
                }
                // A repeated true while the mode is already running leaves the mode and its query
                // as they are.
                if (!mSearchActionMode.isStarted()) {
                    mSearchActionMode.startActionMode(vm.query());
                }
            } else {
                if (null != mSearchActionMode) {
                    mSearchActionMode.finishActionMode();
                }
            }
        });
        vm.title.observe(this, actionBar::setTitle);
        // The bound method reference reads mFloatingSubmenuManager immediately, so
        // setupActionButton must have run first; a null receiver would throw a
        // NullPointerException here.
        vm.floatingSubmenuTitle.observe(this, mFloatingSubmenuManager::setDialogTitle);
        vm.actionButtonShown.observe(this, shown -> {
            // INVISIBLE keeps the button's layout space when hidden, while the control pad below
            // uses GONE.
            mImageButton.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
        });
        vm.controlPadShown.observe(this, shown -> {
            mCtrl.setVisibility(shown ? View.VISIBLE : View.GONE);
        });
        // The emitted point carries the left margin in x and the top margin in y.
        vm.controlPadPosition.observe(this, p -> {
            setControlPadPosition(p.x, p.y);
        });
        vm.controlPadActions.observe(this, actions -> {
            mViewerActions = actions;
        });
        vm.actionButtonAlpha.observe(this, alpha -> {
            mImageButton.setImageAlpha(alpha);
            mCtrl.setAlpha(alpha);
        });
        // Observed in onCreate, so the orientation lock is applied again after each recreation.
        vm.orientationFixed.observe(this, this::setOrientationFixed);
        vm.brightness.observe(this, this::setBrightness);
        vm.actionBarShown.observe(this, shown -> {
            if (shown) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        });
        vm.navigationExcluded.observe(this, excluded -> {
            // On API 29 and later, each layout pass sets two full-height strips of exclusionWidth
            // at the left and right edges, so edge swipes there reach the app instead of system
            // gestures. Non-excluded mode sets them empty. Example: left=0, right=1080, width 550
            // gives strips 0..550 and 530..1080.
            mLayout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (excluded) {
                        exclusionRectStart.set(left, top, left + exclusionWidth, bottom);
                        exclusionRectEnd.set(right - exclusionWidth, top, right, bottom);
                    } else {
                        exclusionRectStart.set(0, 0, 0, 0);
                        exclusionRectEnd.set(0, 0, 0, 0);
                    }
                    v.setSystemGestureExclusionRects(exclusionRectangles);
                }
            });
        });
        vm.setInsetControllerVisible.observe(this, visible -> {
            // The pair's first value is status-bar visibility and its second is navigation-bar
            // visibility.
            setInsetControllerVisible(visible.first, visible.second);
        });
        // Invalidating the menu makes onPrepareOptionsMenu run again with the view model's current
        // state.
        Event.observe(vm.refreshOptionsMenuEvent, this, v -> this.supportInvalidateOptionsMenu());
        Event.observe(vm.refreshFloatingSubmenu, this, v -> mFloatingSubmenuManager.invalidateSubmenu());
        Event.observe(vm.showDoneImportMessage, this, v -> Snackbar.make(mLayout, R.string.viewer_done_import_novel, Snackbar.LENGTH_LONG).show());
        Event.observe(vm.showReloadImageErrorMessageEvent, this, v -> {
        });
        Event.observe(vm.showNoPreviousPageMessageEvent, this, v -> Snackbar.make(mLayout, R.string.viewer_no_prev, Snackbar.LENGTH_LONG).show());
        Event.observe(vm.showNoNextPageMessageEvent, this, v -> Snackbar.make(mLayout, R.string.viewer_no_next, Snackbar.LENGTH_LONG).show());
        Event.observe(vm.showChooserEvent, this, this::showChooser);
        Event.observe(vm.showInfoDialogEvent, this, v -> showInfoDialog());
        // Opens the floating submenu as if the button were tapped, passing no view.
        Event.observe(vm.showMenuEvent, this, v -> mFloatingSubmenuManager.onClick(null));
        Event.observe(vm.showReadingMessageEvent, this, pageInfo -> {
            // getTitle returns null when no novel is loaded, and then no toast is shown.
            String title = getTitle(pageInfo);
            if (null != title) {
                MessageUtils.showToast(this, R.string.viewer_set_shiori_reading, title);
            }
        });
        Event.observe(vm.showReadEndMessageEvent, this, pageInfo -> {
            String title = getTitle(pageInfo);
            if (null != title) {
                MessageUtils.showToast(this, R.string.viewer_set_shiori_end_read, title);
            }
        });
        Event.observe(vm.requestCloseViewerEvent, this, v -> finish());

        Event.observe(vm.showImpressionPageEvent, this, v -> {
            ListBean novel = vm.currentNovel.getValue();
            if (null == novel) return;
            // The impression URL is formatted from the novel's server value, its code and the
            // current page number; nothing opens when no novel is loaded.
            ReaderActivityDelegate.toWebViewForImport(this, getString(R.string.url_impression_by_no, novel.getServerD(), novel.getDcode(), vm.currentNumber()));
        });
        Event.observe(vm.showCurrentPageInInternalBrowserEvent, this, v -> {
            // A null URL from the view model means there is nothing to open, so the event is
            // dropped.
            String url = vm.getCurrentPageUrl();
            if (null == url) return;
            ReaderActivityDelegate.toWebViewForImport(this, url);
        });
        Event.observe(vm.showCurrentPageInExternalBrowserEvent, this, v -> {
            String url = vm.getCurrentPageUrl();
            if (null == url) return;
            ReaderActivityDelegate.showInExternalBrowser(this, url);
        });
        Event.observe(vm.showReportTypoPageEvent, this, v -> {
            ListBean novel = vm.currentNovel.getValue();
            if (null == novel) return;
            // The typo-report URL is formatted from the novel code and the current page number.
            ReaderActivityDelegate.toWebViewForImport(this, getString(R.string.url_report_typo, novel.getDcode(), vm.currentNumber()));
        });
        Event.observe(vm.showViewerPreferenceEvent, this, suppressAds -> {
            // The negation of suppressAds is passed to the dialog.
            ViewerPreferenceDialog.show(this, !suppressAds);
        });

        Event.observe(vm.clearStatusBarPaddingEvent, this, v -> clearStatusBarPadding());
        Event.observe(vm.showImageLongPressMenuEvent, this, this::showImageLongPressMenu);
        Event.observe(vm.shareLocalImageEvent, this, imageUri -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(imageUri, "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareImage(intent, imageUri.toString());
        });
    }

    private void onUpdateNovel(final ListBean novel) {
        adapter.onUpdateNovel(novel);
    }

    private void setReverseLayout(final boolean vertical) {
        viewPager.setReverseLayout(vertical);
    }

    private void setCurrentNumber(int number) {
        // The smooth scroll moves the pager to the adapter position for the number. The view model
        // is also told directly, because the page-change listener does not fire when that position
        // is already current; when the position does change, the listener reports the number as
        // well.
        viewPager.setCurrentItem(adapter.getPosition(number), true);
        vm.onPageSelected(number);
    }

    private void updateTitle(PageInfo pageInfo) {
        actionBar.setTitle(getTitle(pageInfo));
    }

    /**
     * Returns null with no novel. It returns the novel title when there is no page info or the
     * page number exceeds getAllNo(); for example, allNo 120 and page 121 give the novel title.
     * Otherwise it returns the page's own title, or, when that is empty, subtitle_default
     * formatted with the number, such as page 5 with an empty title.
     */
    private String getTitle(PageInfo info) {
        // デフォルトのTitleはnovel title
        ListBean novel = vm.currentNovel.getValue();
        if (null == novel) return null;

        String title = novel.getTitle();
        if (info == null ||
                novel.getAllNo() < info.number) return title;

        if (!TextUtils.isEmpty(info.title)) return info.title;

        return getString(R.string.subtitle_default, info.number);
    }

    private void setControlPadPosition(int left, int top) {
        // A negative coordinate leaves the pad where it is. The copy constructor used here carries
        // over only width and height, so the pad is placed purely by its left and top margins
        // inside mLayout.
        if (0 <= left && 0 <= top) {
            ViewGroup.LayoutParams params = mCtrl.getLayoutParams();
            RelativeLayout.LayoutParams controlBallLp = new RelativeLayout.LayoutParams(params);
            controlBallLp.setMargins(left, top, 0, 0);
            mLayout.removeView(mCtrl);
            mLayout.addView(mCtrl, controlBallLp);
        }
    }

    private void setupControlPad() {
        mCtrl.setOnActionListener(new ControlPad.OnActionListener() {
            /**
             * @param left 位置(x座標)
             * @param top 位置(y座標)
             * @return 処理の成否
             */
            @Override
            public boolean onDragEnd(int left, int top) {
                // The dropped position is saved to settings before the pad is moved, so the saved
                // values persist after the activity closes.
                GS gs = GS.gs();
                gs.setViewerControlPadPositionLeft(left);
                gs.setViewerControlPadPositionTop(top);
                setControlPadPosition(left, top);
                return true;
            }

            @Override
            public void onAction(ControlPad.Action edgeId) {
                // Each gesture is looked up in mViewerActions to get an action code; a gesture not
                // listed, or a code outside 1 to 8, runs nothing. For example, if getUp() returns
                // 6, swiping up scrolls to the top.
                int action = ControlPad.Action.DoubleTap == edgeId
                        ? mViewerActions.getDoubleTap()
                        : ControlPad.Action.Up == edgeId ?
                        mViewerActions.getUp()
                        : ControlPad.Action.Down == edgeId ?
                        mViewerActions.getDown()
                        : ControlPad.Action.Left == edgeId ?
                        mViewerActions.getLeft()
                        : ControlPad.Action.Right == edgeId ?
                        mViewerActions.getRight()
                        : 0;
                switch (action) {
                    case 1:
                        vm.onActionShowNext();
                        break;
                    case 2:
                        vm.onActionShowPrevious();
                        break;
                    case 3:
                        vm.onActionShowActionBarClick();
                        break;
                    case 4:
                        vm.onActionSetReading();
                        break;
                    case 5:
                        vm.onActionSetReadEnd();
                        break;
                    case 6:
                        vm.onActionScrollToTop();
                        break;
                    case 7:
                        vm.onActionScrollToBottom();
                        break;
                    case 8:
                        vm.onActionShowMenu();
                        break;
                }
            }
        });
    }

    /**
     * Long press toggles the action bar, and an up or left swipe sets the bookmark as reading or
     * read-end. Tapping the button opens the floating submenu, whose items use string resource ids
     * as their item ids.
     */
    private void setupActionButton() {
        mImageButton.setOnLongClickListener(v -> {
            vm.onActionShowActionBarClick();
            return true;
        });
        mImageButton.setOnActionListener(new CustomImageButton.OnActionListener() {

            @Override
            public void OnActionUp() {
                vm.onActionSetReading();
            }

            @Override
            public void OnActionLeft() {
                vm.onActionSetReadEnd();
            }
        });

        mFloatingSubmenuManager = new FloatingSubmenuManager(new FloatingSubmenuManager.SubmenuHandler() {
            @Override
            public void onCreateSubmenu(FloatingSubmenuManager.Menu menu) {
                // The import entry is offered only in trial mode.
                if (vm.isTrial()) {
                    menu.addItem(R.string.viewer_fab_menu_import_novel, R.drawable.ic_input_light_24dp);
                }

                // When gesture hints are on, the three gesture-backed items get a subtitle; -1
                // passes no subtitle.
                boolean gestureEnabled = vm.showGestureHint();
                menu.addItem(R.string.viewer_fab_menu_change_actionbar_visibility,
                        gestureEnabled ? R.string.viewer_fab_menu_change_actionbar_visibility_sub : -1,
                        R.drawable.ic_menu_white_24dp);
                menu.addItem(R.string.viewer_fab_menu_show_info, -1, R.drawable.ic_info_outline_light_24dp);
                menu.addItem(R.string.viewer_fab_menu_impression, -1, R.drawable.ic_comment_black_24dp);
                menu.addItem(R.string.viewer_fab_menu_evaluate, -1, R.drawable.ic_star_half_black_24dp);
                menu.addItem(R.string.viewer_fab_menu_set_shiori_reading,
                        gestureEnabled ? R.string.viewer_fab_menu_set_shiori_reading_sub : -1,
                        R.drawable.ic_bookmark_border_white_24dp);
                menu.addItem(R.string.viewer_fab_menu_set_shiori_read_end,
                        gestureEnabled ? R.string.viewer_fab_menu_set_shiori_read_end_sub : -1,
                        R.drawable.ic_bookmark_light_24dp);

                menu.addItem(R.string.viewer_fab_menu_scroll_to_first, R.drawable.ic_expand_less_light_24dp);
                menu.addItem(R.string.viewer_fab_menu_scroll_to_last, R.drawable.ic_expand_more_light_24dp);

                menu.addItem(R.string.action_viewer_settings, R.drawable.ic_settings_light_24dp);
            }

            @Override
            public void onItemClick(FloatingSubmenuManager manager, FloatingSubmenuManager.MenuItem item) {
                int itemId = item.getId();
                // Dispatch matches on the string resource ids used when the items were added in
                // onCreateSubmenu.
                if (itemId == R.string.viewer_fab_menu_import_novel) {
                    vm.onActionImport();
                } else if (itemId == R.string.viewer_fab_menu_change_actionbar_visibility) {
                    vm.onActionShowActionBarClick();
                } else if (itemId == R.string.viewer_fab_menu_show_info) {
                    vm.onActionShowInfoDialog();
                } else if (itemId == R.string.viewer_fab_menu_impression) {
                    vm.onActionImpressionClick();
                } else if (itemId == R.string.viewer_fab_menu_evaluate) {
                    vm.onActionEvaluate();
                } else if (itemId == R.string.viewer_fab_menu_set_shiori_reading) {
                    vm.onActionSetReading();
                } else if (itemId == R.string.viewer_fab_menu_set_shiori_read_end) {
                    vm.onActionSetReadEnd();
                } else if (itemId == R.string.viewer_fab_menu_scroll_to_first) {
                    vm.onActionScrollToTop();
                } else if (itemId == R.string.viewer_fab_menu_scroll_to_last) {
                    vm.onActionScrollToBottom();
                } else if (itemId == R.string.action_viewer_settings) {
                    vm.onActionShowViewerPreference();
                }
            }

            @Override
            public void onDismiss() {

            }

            @Override
            public void onSubmenuShowing() {

            }
        });

        // In dialog form the submenu inflates viewer_submenu and routes selections through
        // onOptionsItemSelected, so the same null-pager and last-page rules apply.
        mFloatingSubmenuManager.setShowAsDialog(true, new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.viewer_submenu, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                return onOptionsItemSelected(menuItem);
            }

            @Override
            public void onPrepareMenu(@NonNull Menu menu) {
                prepareMenuItemForCache(menu);
            }
        });

        mFloatingSubmenuManager.attach(mImageButton);
    }

    /**
     * Shared by the options menu and the submenu dialog, so the web-view switch item has the same
     * visibility and checked state in both.
     */
    private void prepareMenuItemForCache(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_viewer_switch);
        if (menuItem != null) {
            menuItem.setVisible(vm.isActionSwitchViewEnabled());
            menuItem.setChecked(vm.isViewingWeb());
        }
    }

    private void setOrientationFixed(boolean fixed) {
        // Fixing the orientation keeps the current family but still allows the sensor to flip it;
        // for example, landscape stays landscape in either direction. Other configuration values
        // leave the request unchanged, and unfixing returns to UNSPECIFIED.
        if (fixed) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    private void setBrightness(float screenBrightness) {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Window brightness overrides the system level for this window only; a negative value
        // defers to the system setting.
        layoutParams.screenBrightness = screenBrightness;
        window.setAttributes(layoutParams);
    }

    private void showChooser(String message) {
        // An empty message builds the share text from the current novel and page, using the same
        // allNo test as getTitle. With no page info, or a page number past allNo, the novel URL is
        // shared; otherwise the chapter title and URL are. A non-empty message is shared as-is
        // without a subject.
        if (TextUtils.isEmpty(message)) {
            ListBean novel = vm.currentNovel.getValue();
            if (null == novel) return;
            int number = vm.currentNumber();

            PageInfo pageInfo = vm.pageInfo(number);
            String title = novel.getTitle();
            String body = null == pageInfo ||
                    novel.getAllNo() < pageInfo.number ?
                    getString(R.string.novel_share_body_base, title, novel.getUrl()) :
                    getString(R.string.chapter_share_body_base,
                            title,
                            pageInfo.title,
                            pageInfo.url);
            showChooser(title, body);
        } else {
            showChooser(null, message);
        }
    }

    private void showChooser(String title, String message) {
        // Starts a system chooser for a plain-text ACTION_SEND with the given subject and text.
        new ShareCompat.IntentBuilder(this)
                .setChooserTitle(R.string.novel_list_share_chooser_title)
                .setSubject(title)
                .setText(message)
                .setType(MimeType.TextPlain.value)
                .startChooser();
    }

    private void showInfoDialog() {
        ListBean novel = vm.currentNovel.getValue();
        if (null == novel) return;
        int number = vm.currentNumber();
        String novelTitle = null;
        String chapterTitle = null;
        PageInfo pageInfo = vm.pageInfo(number);
        // Without page info, both title arguments stay null and the dialog is opened with only the
        // novel and page number.
        if (null != pageInfo) {
            novelTitle = pageInfo.chapterTitle;
            chapterTitle = pageInfo.title;
        }

        NovelInfoDialogFragment.show(this, novel, number, novelTitle, chapterTitle, R.string.close, 0, 0);
    }

    private void clearStatusBarPadding() {
        // Undoes the top padding that the insets listener may have set.
        if (null != mLayout) mLayout.setPadding(0, 0, 0, 0);
    }

    private void setInsetControllerVisible(boolean statusBarVisible, boolean navigationBarVisible) {
        // From API 30 the inset controller handles both bars; older versions fall back to the
        // fullscreen window flag and system UI flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            CompatUtil.setInsetControllerVisible(this, statusBarVisible, navigationBarVisible);
        } else {
            setStatusBarVisible(statusBarVisible);
            setNavigationBarVisible(navigationBarVisible);
        }
    }

    private void updateMatchStatus(PageInfo pageInfo) {
        // A null pageInfo clears the match status.
        if (null != mSearchActionMode)
            mSearchActionMode.updateMatchStatus((null != pageInfo) ? pageInfo.matchStatus : null);
    }

    private void showImageLongPressMenu(final String url) {
        Bundle bundle = new Bundle();
        // The image URL travels in the dialog's params under KEY_ITEM, and the title resource id
        // doubles as the request code that setupResultListener checks.
        bundle.putString("KEY_ITEM", url);

        new CommonDialogFragment.Builder(this)
                .title(R.string.viewer_image_long_press_menu_title)
                .items(R.array.viewer_image_long_press_menu)
                .requestCode(R.string.viewer_image_long_press_menu_title)
                .params(bundle)
                .positive(R.string.close)
                .show();
    }

    private void shareImage(Intent intent, String url) {
        // If no activity can handle the intent, the URL is opened in the internal web view
        // instead; a failure there is ignored.
        try {
            startActivity(intent);
        } catch (Exception ignored) {
            if (null == url) return;
            try {
                ReaderActivityDelegate.toWebViewForImport(this, url, false, true, false);
            } catch (Exception ignored2) {
            }
        }
    }

    private void setupResultListener() {
        // Preference dialog results go straight to the view model.
        ViewerPreferenceDialog.resultListener(this, vm::applyPreference);

        CommonDialogFragment.resultListener(this, (requestCode, which, bundle) -> {
            if (requestCode == R.string.viewer_image_long_press_menu_title) {
                String itemUrl = bundle.getString("KEY_ITEM");
                if (TextUtils.isEmpty(itemUrl)) return;
                // Long-press menu choices 0 to 2 reload the image, passing the choice index;
                // choice 3 shares it as a URI; other values are ignored. For example, which=1
                // calls onReloadImage(url, 1). An empty stored URL stops the handling before this
                // point.
                if (-1 < which && which < 3) {
                    vm.onReloadImage(itemUrl, which);

                } else if (3 == which) {
                    vm.onShareImage(Uri.parse(itemUrl));
                }
            }
        });
    }

    private void setStatusBarVisible(boolean visible) {
        // In multi-window mode on API 24 and later, fullscreen is always cleared, whatever
        // visibility was requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            return;
        }
        if (visible) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void setNavigationBarVisible(boolean visible) {
        if (visible) {
            mLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            // Sticky immersive mode lets an edge swipe show the bars briefly, after which they
            // hide again without changing these flags.
            mLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public ActionMode startReaderActionMode(ActionMode.Callback callback) {
        // Refuses, returning null, while a reader action mode is already active.
        return isActionMode ? null : startSupportActionMode(callback);
    }

    @Override
    public void onCreateReaderActionMode() {
        isActionMode = true;
    }

    @Override
    public void onDestroyReaderActionMode() {
        isActionMode = false;
    }
}

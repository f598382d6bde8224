/*
 * Shows a floating submenu when an attached view is clicked. By default it appears as a column of
 * accent-tinted floating action buttons in the bottom-end corner; after setShowAsDialog it appears
 * as a list dialog with an optional toolbar. attach registers the manager as the view's click
 * listener, and each click notifies the SubmenuHandler. While the Menu reports itself disabled,
 * the handler is asked to fill it and the dialog's content is rebuilt from it. Every button, row
 * or list entry carries its item id as a view tag, and one shared listener maps that tag back to a
 * MenuItem, reports it to the handler and dismisses the dialog, which is created lazily from the
 * target view's context and kept until detach.
 */
package com.ralvevo.naroureader.customviews;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Supplier;
import androidx.core.view.MenuProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.delegates.ThemeDelegate;

import java.util.Collection;
import java.util.LinkedHashMap;

import ralvevo.util.IntList;

public class FloatingSubmenuManager implements View.OnClickListener {
    /**
     * Receives the show, fill, item-click and dismiss callbacks. It may be null, in which case the
     * submenu opens with whatever the menu already holds and every click only dismisses.
     */
    private final SubmenuHandler mSubmenuHandler;
    /**
     * Reused across shows; invalidateSubmenu empties it so the handler refills it on the next
     * show.
     */
    private final Menu mMenu;
    private boolean mShowAsDialog;
    private boolean mShowToolbar;
    private String mTitle;
    private MenuProvider mMenuProvider;
    private View mTargetVew;
    /**
     * Created on the first show, shared by both display modes and dropped by detach.
     */
    private AppCompatDialog mDialog;

    private final View.OnClickListener mOnSubmenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mSubmenuHandler != null) {
                // The tag is the item id, set by bindSubmenu or by ViewHolder at the moment of the
                // click.
                final int id = (int)view.getTag();
                // R.string.empty is the id of the close button added by createView, which must
                // only dismiss.
                if (R.string.empty != id) {
                    final MenuItem item = mMenu.get(id);
                    if (item != null) {
                        mSubmenuHandler.onItemClick(FloatingSubmenuManager.this, item);
                    }
                }
            }
            // Reached only from views inside the shown dialog, so mDialog is set here; every click
            // closes the submenu, including the close button and ids with no matching item.
            mDialog.dismiss();
        }
    };

    /**
     * Ordered menu model: the LinkedHashMap gives lookup by id and insertion-ordered iteration for
     * the button column, while keys gives positional access for the list adapter.
     */
    public static class Menu {
        private final LinkedHashMap<Integer, MenuItem> map = new LinkedHashMap<>();
        private final IntList keys = new IntList();
        private boolean mIsEnabled;

        public Menu() {
        }

        public void addItem(int id, int iconRes) {
            // A subtext of -1 means no second line; see onBindViewHolder.
            addItem(id, -1, iconRes);
        }

        public void addItem(int id, int subtextRes, int iconRes) {
            // The id doubles as the label's string resource, so ids passed here must be string
            // resource ids.
            addItem(id, id, subtextRes, iconRes);
        }

        private void addItem(int id, int textRes, int subtextRes, int iconRes) {
            map.put(id, new MenuItem(id, textRes, subtextRes, iconRes));
            keys.add(id);
        }

        public int size() {
            return map.size();
        }

        public MenuItem get(int id) {
            return map.get(id);
        }

        public Collection<MenuItem> values() {
            return map.values();
        }

        /**
         * Maps a RecyclerView position to the id added at that position, then to its item.
         */
        MenuItem itemAt(int i) {
            return map.get(keys.get(i));
        }

        /**
         * Clearing mIsEnabled makes isDisabled true, which makes the next show call
         * onCreateSubmenu and rebuild the content view.
         */
        private void invalidate() {
            mIsEnabled = false;
            map.clear();
            keys.clear();
        }

        private boolean isDisabled() {
            return !mIsEnabled;
        }
    }

    static public class MenuItem {
        int id;
        int textRes;
        /**
         * -1 is the sentinel for no subtext.
         */
        int subtextRes = -1;
        int iconRes;

        public MenuItem() {
        }

        public MenuItem(int id, int textRes, int iconRes) {
            this(id, textRes, -1, iconRes);
        }

        public MenuItem(int id, int textRes, int subtextRes, int iconRes) {
            this.id = id;
            this.textRes = textRes;
            this.subtextRes = subtextRes;
            this.iconRes = iconRes;
        }

        public int getId() {
            return id;
        }
    }

    public FloatingSubmenuManager(SubmenuHandler submenuHandler) {
        mSubmenuHandler = submenuHandler;
        mMenu = new Menu();
    }

    /**
     * Switches onClick to showDialog. The provider is wrapped so that choosing a toolbar action
     * first closes the dialog; the lambda reads mDialog at selection time because the dialog may
     * not exist yet or may be recreated after detach.
     */
    public void setShowAsDialog(boolean showToolbar, MenuProvider menuProvider) {
        mShowAsDialog = true;
        mShowToolbar = showToolbar;
        if (menuProvider != null) {
            mMenuProvider = new MenuProviderWrapper(menuProvider, () -> mDialog);
        }
    }

    public void setDialogTitle(String title) {
        mTitle = title;
    }

    @Override
    public void onClick(View view) {
        if (mSubmenuHandler != null) {
            // Called before any dialog content is built, so the handler hears of the show ahead of
            // onCreateSubmenu.
            mSubmenuHandler.onSubmenuShowing();
        }

        if (mShowAsDialog) {
            showDialog();
        } else {
            showSubmenu();
        }
    }

    /**
     * One target at a time: the previous target's click listener is cleared so it stops opening
     * this submenu.
     */
    public void attach(View targetView) {
        if (mTargetVew != null) {
            mTargetVew.setOnClickListener(null);
        }

        mTargetVew = targetView;
        mTargetVew.setOnClickListener(this);
    }

    public void detach() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // With the dialog dropped, the next show builds a new one from the then-current
            // target's context.
            mDialog = null;
        }

        if (mTargetVew != null) {
            mTargetVew.setOnClickListener(null);
            mTargetVew = null;
        }
    }

    public void invalidateSubmenu() {
        mMenu.invalidate();
    }

    /**
     * Fires for every dismissal: item clicks, the close button, touches outside, toolbar actions
     * and detach.
     */
    private final DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            if (mSubmenuHandler != null) {
                mSubmenuHandler.onDismiss();
            }
        }
    };

    private void showSubmenu() {
        if (mTargetVew == null)
            return;

        if (mDialog == null) {
            mDialog = new AppCompatDialog(mTargetVew.getContext());
            mDialog.setCanceledOnTouchOutside(true);
            Window window = mDialog.getWindow();
            if (window != null) {
                // A transparent background and bottom-end gravity leave only the buttons visible,
                // stacked in the screen corner.
                window.setBackgroundDrawable(new ColorDrawable(0));
                WindowManager.LayoutParams attrs = window.getAttributes();
                attrs.gravity = Gravity.BOTTOM | Gravity.END;
                window.setAttributes(attrs);
            }

            mDialog.setOnDismissListener(mOnDismissListener);
        }

        // The handler fills the menu before the view is built from it; without a handler the view
        // is built from the current, possibly empty, menu.
        if (mMenu.isDisabled()) {
            if (mSubmenuHandler != null) {
                mSubmenuHandler.onCreateSubmenu(mMenu);
            }

            mDialog.setContentView(createView(mMenu));
        }


        mDialog.show();
    }

    private void showDialog() {
        if (mTargetVew == null)
            return;

        // Unlike showSubmenu, the window keeps its default background and position.
        if (mDialog == null) {
            mDialog = new AppCompatDialog(mTargetVew.getContext());
            mDialog.setCanceledOnTouchOutside(true);
            mDialog.setOnDismissListener(mOnDismissListener);
        }

        if (mMenu.isDisabled()) {
            if (mSubmenuHandler != null) {
                mSubmenuHandler.onCreateSubmenu(mMenu);
            }

            mDialog.setContentView(createListView(mMenu));
        }

        mDialog.show();
    }

    private View createListView(final Menu menu) {
        Context context = mTargetVew.getContext();

        FrameLayout layout = new FrameLayout(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated into a FrameLayout wrapper, and that wrapper is what gets
        // returned as the content view.
        inflater.inflate(R.layout.dialog_floating_submenu, layout, true);

        final Toolbar toolbar = layout.findViewById(R.id.toolbar);
        // The title and the menu provider apply only when a toolbar was requested; otherwise the
        // toolbar is removed from the layout.
        if (mShowToolbar) {
            if (mMenuProvider != null) {
                toolbar.addMenuProvider(mMenuProvider);
            }
            toolbar.setTitle(mTitle);
        } else {
            toolbar.setVisibility(View.GONE);
        }

        final RecyclerView recyclerView = layout.findViewById(R.id.recyclerView);
        recyclerView.setAdapter(new DialogAdapter(menu, mOnSubmenuClickListener));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        return layout;
    }

    /**
     * Feeds the Menu into the list dialog by position through itemAt, and sends clicks to the
     * manager's shared listener.
     */
    private static class DialogAdapter extends RecyclerView.Adapter<ViewHolder> {
        private final Menu mMenu;
        private final View.OnClickListener mOnClickListener;

        DialogAdapter(Menu menu, View.OnClickListener onClickListener) {
            mMenu = menu;
            mOnClickListener = onClickListener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return ViewHolder.createViewHolder(parent, mOnClickListener);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final MenuItem item = mMenu.itemAt(position);
            holder.icon.setImageResource(item.iconRes);
            holder.text1.setText(item.textRes);
            // Both branches set visibility because holders are recycled; an item without subtext
            // must hide a line shown for an earlier item.
            if (-1 != item.subtextRes) {
                holder.text2.setText(item.subtextRes);
                holder.text2.setVisibility(View.VISIBLE);
            } else {
                holder.text2.setVisibility(View.GONE);
            }
            // Stored rather than set as a tag here; the row's click handler copies it into the tag
            // when clicked.
            holder.id = item.id;
        }

        @Override
        public int getItemCount() {
            return mMenu.size();
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView text1;
        private final TextView text2;
        private int id;

        private final View.OnClickListener onClickListener;

        private static ViewHolder createViewHolder(@NonNull ViewGroup parent, View.OnClickListener onClickListener) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            return new ViewHolder(inflater.inflate(R.layout.list_item_navi, parent, false), onClickListener);
        }

        ViewHolder(View v, View.OnClickListener onClickListener) {
            super(v);
            icon = v.findViewById(R.id.icon);
            text1 = v.findViewById(android.R.id.text1);
            text2 = v.findViewById(android.R.id.text2);
            this.onClickListener = onClickListener;

            // Hidden until onBindViewHolder finds a subtext.
            v.findViewById(android.R.id.text2).setVisibility(View.GONE);

            v.setOnClickListener(vv -> {
                // Tags the view with the id bound at the moment of the click, so the shared
                // listener resolves the item currently shown in this row.
                vv.setTag(id);
                this.onClickListener.onClick(vv);
            });
        }
    }

    private View createView(Menu menu) {
        Context context = mTargetVew.getContext();
        TableLayout layout = new TableLayout(context);
        layout.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = LayoutInflater.from(context);
        // Rows follow insertion order, with the first added item at the top and the close row
        // last.
        for (final MenuItem item : menu.values()) {
            final View v = inflater.inflate(R.layout.list_item_fab_menu, layout, false);
            bindSubmenu(v, item);
            layout.addView(v);
        }

        // Close button shown below the menu items, without a label
        final MenuItem closeItem = new MenuItem(R.string.empty, R.string.empty, R.drawable.ic_close_black_24dp);
        // The close row's id is R.string.empty, so the shared listener only dismisses for it.
        final View v = inflater.inflate(R.layout.list_item_fab_menu, layout, false);
        bindSubmenu(v, closeItem);

        TextView text1 = v.findViewById(android.R.id.text1);
        // INVISIBLE rather than GONE keeps the label's space in the row, as in the item rows
        // above.
        text1.setVisibility(View.INVISIBLE);
        FloatingActionButton fab = v.findViewById(R.id.fab);
        fab.setSize(FloatingActionButton.SIZE_NORMAL);

        layout.addView(v);

        return layout;
    }

    private void bindSubmenu(View view, MenuItem item) {
        Context context = view.getContext();
        TextView text1 = view.findViewById(android.R.id.text1);
        text1.setText(item.textRes);
        FloatingActionButton fab = view.findViewById(R.id.fab);
        // The tint is read from the current theme's accent colour each time a row is bound.
        fab.setBackgroundTintList(ColorStateList.valueOf(ThemeDelegate.getThemeColorAccent(context, context.getTheme())));
        fab.setImageResource(item.iconRes);

        // The label, the button and the whole row share the listener and the id tag, so a tap on
        // any of them selects the item.
        text1.setOnClickListener(mOnSubmenuClickListener);
        text1.setTag(item.id);
        fab.setOnClickListener(mOnSubmenuClickListener);
        fab.setTag(item.id);

        view.setClickable(true);
        view.setTag(item.id);
        view.setOnClickListener(mOnSubmenuClickListener);
    }

    /**
     * Order during one show: onSubmenuShowing on each click, onCreateSubmenu while the menu is
     * disabled, onItemClick for a chosen item, and onDismiss whenever the dialog closes.
     */
    public interface SubmenuHandler {
        void onSubmenuShowing();

        void onDismiss();

        void onCreateSubmenu(Menu menu);

        void onItemClick(FloatingSubmenuManager submenuManager, MenuItem item);
    }

    /**
     * Passes menu creation and preparation straight through, but closes the dialog before handing
     * a selection to the wrapped provider.
     */
    private static class MenuProviderWrapper implements MenuProvider {
        private final MenuProvider menuProvider;
        private final Supplier parentSupplier;

        private MenuProviderWrapper(MenuProvider menuProvider, Supplier parentSupplier) {
            this.menuProvider = menuProvider;
            this.parentSupplier = parentSupplier;
        }

        @Override
        public void onPrepareMenu(@NonNull android.view.Menu menu) {
            this.menuProvider.onPrepareMenu(menu);
        }

        @Override
        public void onCreateMenu(@NonNull android.view.Menu menu, @NonNull MenuInflater menuInflater) {
            this.menuProvider.onCreateMenu(menu, menuInflater);
        }

        @Override
        public boolean onMenuItemSelected(@NonNull android.view.MenuItem menuItem) {
            // Supplier is raw, so the result is cast; it is null before the first show and after
            // detach.
            final AppCompatDialog parent = (AppCompatDialog)this.parentSupplier.get();
            if (null != parent && parent.isShowing()) {
                parent.dismiss();
            }

            return this.menuProvider.onMenuItemSelected(menuItem);
        }
    }
}

/*
 * Runs fragment, dialog and activity navigation for a host activity or fragment, and holds back
 * fragment work the host cannot commit yet. Each host gets one FragmentDialogDelegate, kept in a
 * static map keyed by the host's Lifecycle. The delegate observes that lifecycle, queues
 * FragmentInfo requests by tag while paused, replays them in onResume and removes itself from the
 * map on destroy. The public static methods check the container or host, then hand a request to
 * the delegate, which builds the fragment reflectively and commits it through the host's
 * FragmentManager. Activity starts share a 500 ms throttle with dialog shows, and small helpers
 * build progress or error dialogs and wire fragment results keyed by class name.
 */
package com.ralvevo.naroureader.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.ralvevo.naroureader.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class NavigationUtil {

    private static final String TAG = "NavigationUtil";

    /**
     * Worker for one host, bound to one FragmentManager and one Lifecycle. The host is held weakly
     * so the static map does not keep a finished activity or fragment alive. Only one of mActivity
     * or mFragment refers to a host, depending on which constructor was used.
     */
    private static class FragmentDialogDelegate implements DefaultLifecycleObserver {
        private final WeakReference<FragmentActivity> mActivity;
        private final WeakReference<Fragment> mFragment;
        /**
         * True while the host is paused or its state is saved; requests made then go to
         * mQueueBuffer instead of being committed.
         */
        private final AtomicBoolean mPaused = new AtomicBoolean();

        private FragmentManager mFragmentManager;
        private Lifecycle mLifecycle;

        /**
         * Pending requests keyed by FragmentInfo tag, so a later request with the same tag
         * replaces an earlier unsent one. For example, two show calls for the same dialog class
         * while paused leave a single entry.
         */
        private final Map<String, FragmentInfo> mQueueBuffer = new ConcurrentHashMap<>();

        private FragmentDialogDelegate(FragmentActivity activity) {
            // Uses the activity's support FragmentManager, so targets are placed in the activity
            // itself.
            this(activity, null, activity.getSupportFragmentManager(), activity.getLifecycle());
        }

        private FragmentDialogDelegate(Fragment fragment) {
            // Uses the child FragmentManager, so targets are nested inside this fragment and their
            // containers must be in the fragment's own view.
            this(null, fragment, fragment.getChildFragmentManager(), fragment.getLifecycle());
        }

        private FragmentDialogDelegate(FragmentActivity activity, Fragment fragment
                , FragmentManager fragmentManager, Lifecycle lifecycle) {
            // Assigned before addObserver because adding an observer to an already RESUMED
            // lifecycle delivers the catch-up callbacks, including onResume, synchronously from
            // that call.
            mFragmentManager = fragmentManager;
            mActivity = new WeakReference<>(activity);
            mFragment = new WeakReference<>(fragment);
            mLifecycle = lifecycle;
            mLifecycle.addObserver(this);
            if (!mLifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                // Before the first resume a commit is still allowed, unless the state is already
                // saved; then the request waits for onResume.
                mPaused.set(mFragmentManager.isStateSaved());
                return;
            }
            mPaused.set(false);
        }

        @Override
        public void onResume(@NonNull LifecycleOwner owner) {
            mPaused.set(false);
            // Copies the values first because handleInfo can put a request back into mQueueBuffer
            // when the host is gone; the copy keeps such a request for the next resume instead of
            // revisiting it in this loop.
            final List<FragmentInfo> fragmentInfos = new ArrayList<>(mQueueBuffer.values());
            for (FragmentInfo info : fragmentInfos) {
                mQueueBuffer.remove(info.getId());
                handleInfo(info);
            }
        }

        @Override
        public void onPause(@NonNull LifecycleOwner owner) {
            mPaused.set(true);
        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            dispose();
        }

        /**
         * Also reached from getDelegate when the weak host reference has been cleared. Afterwards
         * mFragmentManager is null, so the delegate must not receive further requests.
         */
        private void dispose() {
            mFragmentManager = null;
            if (mLifecycle != null) {
                mLifecycle.removeObserver(this);
                // May null the static holder when this was the last delegate, which is why
                // getDelegate fetches the map again after disposing.
                NavigationUtil.removeDelegate(mLifecycle);
                mLifecycle = null;
            }
            mQueueBuffer.clear();
        }

        private void showDialog(@NonNull Class<? extends DialogFragment> dialog, @Nullable Bundle args) {
            // Returns without queueing when the manager already holds a fragment tagged with the
            // dialog's plain class name.
            if (isShowing(dialog)) {
                return;
            }
            // The tag, and so the queue id, is the class name, so dialogs of one class share a
            // single queued slot; container 0 is not used for dialogs.
            handleInfo(new FragmentInfo(dialog, args
                    , 0, false, dialog.getName(), false));
        }

        public void moveFragment(@NonNull Class<? extends Fragment> fragment
                , @Nullable Bundle args, @IdRes int containerId, @NonNull String tag
                , boolean addToBackStack) {
            // The caller's tag is also the queue id, so two moves with the same tag made while
            // paused keep only the last.
            handleInfo(new FragmentInfo(fragment, args, containerId
                    , addToBackStack, tag, false));
        }

        public void removeFragment(Class<? extends Fragment> fragment, int containerId) {
            // Marked forRemove with addToBackStack false, so processing clears the back stack
            // before removing the class-name tag; containerId is carried but not read during
            // removal.
            handleInfo(new FragmentInfo(fragment, null, containerId
                    , false, fragment.getName(), true));
        }

        public Fragment find(@NonNull Class<? extends Fragment> clazz) {
            // Looks up only by the class name, so a fragment added with a custom tag is not found
            // here.
            return mFragmentManager.findFragmentByTag(clazz.getName());
        }

        private boolean isShowing(@NonNull Class<? extends Fragment> clazz) {
            return mFragmentManager.findFragmentByTag(clazz.getName()) != null;
        }

        // Requests made while paused or without a host are queued until onResume.
        private synchronized void handleInfo(FragmentInfo info) {
            // Drops any queued copy first so a request handled now is not replayed again on the
            // next resume.
            mQueueBuffer.remove(info.getId());
            final FragmentActivity activity = mActivity.get();
            final Fragment fragment = mFragment.get();
            // With the activity constructor mFragment is always empty, so this is true only once
            // the held host has been collected; the request then waits in the queue.
            if ((fragment == null && activity == null) || mPaused.get()) {
                storeInfo(info);
                return;
            }
            processInfo(activity, fragment, info);
        }

        private void storeInfo(FragmentInfo info) {
            mQueueBuffer.put(info.getId(), info);
        }

        private void processInfo(FragmentActivity activity, Fragment fragment, FragmentInfo info) {
            if (info == null) {
                return;
            }
            if (activity == null) {
                // A fragment host supplies its activity, which is null when the fragment is
                // detached; a dialog can still be tried then, but a plain fragment is skipped.
                activity = fragment.getActivity();
            }
            try {
                if (info.forRemove) {
                    processRemoveFragment(info);
                    return;
                }
                // Needs a public no-argument constructor on the target class.
                Fragment newFragment = info.clazz.newInstance();
                if (newFragment instanceof DialogFragment) {
                    processDialog(activity, fragment, info, (DialogFragment) newFragment);
                } else if (activity != null) {
                    processFragment(activity, info, newFragment);
                }
            } catch (Exception ignore) {
            }
        }

        private void processDialog(FragmentActivity activity, Fragment fragment
                , FragmentInfo info, DialogFragment newFragment) {
            final Bundle arguments = info.arguments;
            if (arguments != null) {
                newFragment.setArguments(arguments);
            }
            final String dialogName = newFragment.getClass().getName();
            // Hosts that are finishing or no longer added get no dialog, and the request is
            // dropped rather than queued.
            if (activity != null) {
                if (activity.isFinishing()) {
                    return;
                }
            } else if (fragment != null) {
                if (!fragment.isAdded()) {
                    return;
                }
            } else {
                return;
            }
            // Prefixing the manager's hash code gives each manager its own tag; for a manager
            // hashing to 12345 and a dialog class Foo, the tag is "12345" followed by Foo's full
            // name.
            String tag = mFragmentManager.hashCode() + dialogName;
            Fragment fragmentFromTag = mFragmentManager.findFragmentByTag(tag);
            // A new instance is shown when no fragment holds the tag, when the tagged one is no
            // longer added, or when it is a different request; an identical request while the
            // dialog is up is ignored.
            if (fragmentFromTag == null || !fragmentFromTag.isAdded()
                    || isDifferentRequest(fragmentFromTag, info)) {
                newFragment.show(mFragmentManager, tag);
            }
        }

        // A request differs when the class or the request code in the arguments differs.
        private boolean isDifferentRequest(Fragment fragmentFromTag, FragmentInfo info) {
            if (fragmentFromTag.getClass() != info.clazz) {
                return true;
            }
            Bundle beforeArgs = fragmentFromTag.getArguments();
            Bundle nowArgs = info.arguments;
            // Missing arguments on either side count as the same request.
            if (beforeArgs == null || nowArgs == null) {
                return false;
            }

            // Bundle.getInt yields 0 when the key is absent, so a bundle without a request code
            // matches one whose code is 0.
            int before = beforeArgs.getInt("KEY_REQUEST_CODE");
            int now = nowArgs.getInt("KEY_REQUEST_CODE");

            return before != now;
        }

        private void processRemoveFragment(FragmentInfo info) {
            // Removal requests always carry false here, so this branch always runs for them.
            if (!info.addToBackStack) {
                int backStackEntryCount = mFragmentManager.getBackStackEntryCount();
                if (backStackEntryCount > 0) {
                    // Popping inclusively up to the oldest entry empties the whole back stack;
                    // with entries A, B and C, popping to A's id removes all three.
                    FragmentManager.BackStackEntry entry = mFragmentManager.getBackStackEntryAt(0);
                    mFragmentManager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
            Fragment foundFragment = mFragmentManager.findFragmentByTag(info.tag);
            if (foundFragment != null) {
                mFragmentManager.beginTransaction().remove(foundFragment).commit();
            }
        }

        private void processFragment(FragmentActivity activity, FragmentInfo info
                , Fragment newFragment) {
            if (activity.isFinishing()) {
                return;
            }
            Bundle arguments = info.arguments;
            if (arguments != null) {
                newFragment.setArguments(arguments);
            }
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            // A move that is not put on the back stack resets navigation to the root by first
            // clearing every back stack entry.
            if (!info.addToBackStack) {
                int backStackEntryCount = mFragmentManager.getBackStackEntryCount();
                if (backStackEntryCount > 0) {
                    FragmentManager.BackStackEntry entry = mFragmentManager.getBackStackEntryAt(0);
                    mFragmentManager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
            Fragment existFragment = mFragmentManager.findFragmentByTag(info.tag);
            if (existFragment != null) {
                // Removing the fragment that already has this tag leaves only the new fragment
                // carrying it after replace, even when the old one sits in another container.
                transaction.remove(existFragment);
            }
            // replace also removes whatever else is currently in containerId.
            transaction.replace(info.containerId, newFragment, info.tag);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            if (info.addToBackStack) {
                // The tag doubles as the name of the back stack entry.
                transaction.addToBackStack(info.tag);
            }
            transaction.commit();
        }
    }

    /**
     * One navigation request; its tag identifies it in the queue, in the transaction and, for
     * removal, as the fragment to remove.
     */
    private static class FragmentInfo {
        final Class<? extends Fragment> clazz;
        final Bundle arguments;
        final int containerId;
        final boolean addToBackStack;
        final String tag;
        final boolean forRemove;

        public String getId() {
            return tag;
        }

        @NonNull
        @Override
        public String toString() {
            return "FragmentInfo{" +
                    "tag='" + tag + '\'' +
                    '}';
        }

        private FragmentInfo(Class<? extends Fragment> fragment, Bundle arguments
                , int containerId, boolean addToBackStack, String tag
                , boolean forRemove) {
            this.clazz = fragment;
            this.arguments = arguments;
            this.containerId = containerId;
            this.addToBackStack = addToBackStack;
            this.tag = tag;
            this.forRemove = forRemove;
        }
    }

    public static Dialog getProgressDialog(Context context, @StringRes int message) {
        return getProgressDialog(context, message, null);
    }

    /**
     * When a listener is given, the dialog is made cancelable and the listener runs on cancel;
     * without one, cancelability stays at the dialog's default.
     */
    public static Dialog getProgressDialog(Context context, @StringRes int message
            , DialogInterface.OnCancelListener listener) {
        AppCompatDialog dialog = new AppCompatDialog(context);
        dialog.setContentView(R.layout.dialog_progress);
        TextView progressMessage = dialog.findViewById(R.id.message);
        // findViewById returns null if the layout lacks that id, and the message is then skipped.
        if (progressMessage != null) {
            progressMessage.setText(message);
        }
        if (listener != null) {
            dialog.setCancelable(true);
            dialog.setOnCancelListener(listener);
        }
        return dialog;
    }

    public static Dialog getInvalidOperationDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.invalid_operation);
        builder.setMessage(R.string.invalid_operation_message);
        return builder.create();
    }

    public static void show(FragmentActivity activity
            , @NonNull Class<? extends DialogFragment> fragment, @Nullable Bundle args) {
        // Forcing resets the throttle timer, so a startActivity call in the next 500 ms is
        // dropped; the result is ignored and the dialog request always proceeds.
        canNavigate(true);
        getDelegate(activity).showDialog(fragment, args);
    }

    public static void show(Fragment from
            , @NonNull Class<? extends DialogFragment> fragment, @Nullable Bundle args) {
        // A fragment that is not added has no usable child manager, so the call is ignored
        // silently.
        if (!from.isAdded()) {
            return;
        }
        canNavigate(true);
        getDelegate(from).showDialog(fragment, args);
    }

    public static void moveFragment(FragmentActivity activity, Class<? extends Fragment> fragment
            , @Nullable Bundle args, @IdRes int containerId, boolean addToBackStack) {
        moveFragment(activity, fragment, args, containerId, fragment.getName(), addToBackStack);
    }

    public static void moveFragment(FragmentActivity activity, Class<? extends Fragment> fragment
            , @Nullable Bundle args, @IdRes int containerId, @NonNull String tag
            , boolean addToBackStack) {
        // Checked at call time, so a wrong id throws at once even when the request itself would be
        // queued until resume.
        View viewById = activity.findViewById(containerId);
        if (viewById == null) {
            throw new IllegalStateException("no container id found");
        }
        getDelegate(activity).moveFragment(fragment, args, containerId, tag, addToBackStack);
    }

    public static void moveFragment(Fragment from, Class<? extends Fragment> fragment
            , @Nullable Bundle args, @IdRes int containerId, boolean addToBackStack) {
        moveFragment(from, fragment, args, containerId, fragment.getName(), addToBackStack);
    }

    public static void moveFragment(Fragment from, Class<? extends Fragment> fragment
            , @Nullable Bundle args, @IdRes int containerId, @NonNull String tag
            , boolean addToBackStack) {
        // The fragment's view must exist, which holds between onCreateView and onDestroyView.
        View fragmentView = from.getView();
        if (fragmentView == null) {
            throw new IllegalStateException("no view found in fragment: " + from);
        }
        View viewById = fragmentView.findViewById(containerId);
        if (viewById == null) {
            throw new IllegalStateException("no container id found: " + from);
        }
        getDelegate(from).moveFragment(fragment, args, containerId, tag, addToBackStack);
    }

    public static void removeFragment(Fragment from, Class<? extends Fragment> fragment, int containerId) {
        // Uses the child manager of from, so only fragments nested in from can be removed.
        getDelegate(from).removeFragment(fragment, containerId);
    }

    public static boolean find(Fragment from, Class<? extends Fragment> fragment) {
        return getDelegate(from).find(fragment) != null;
    }

    public static void startActivity(Context context, Class<? extends FragmentActivity> activity) {
        startActivity(context, new Intent(context, activity));
    }

    public static void startActivity(Context context, Intent... intents) {
        // Calls within 500 ms of the last navigation are dropped silently.
        if (canNavigate(false)) {
            if (1 == intents.length) {
                context.startActivity(intents[0]);
            } else {
                // startActivities puts the intents on the back stack in order, with the last one
                // shown on top.
                context.startActivities(intents);
            }
        }
    }

    public static void restartActivity(Activity activity, Intent intent) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // The current activity is finished before the new one starts, with the fade transition
        // applied on both sides of finish.
        activity.finish();
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        startActivity(activity, intent);
    }

    /**
     * Wall-clock time of the last allowed or forced navigation, shared by every caller.
     */
    private static long mLastNavigated;

    // Allows navigation at most once per 500 ms; force only resets the timer.
    public static boolean canNavigate(boolean force) {
        final long now = Calendar.getInstance().getTimeInMillis();
        // Worked example: last at 1000 and now 1400 gives 1500 < 1400, false, so the call is
        // blocked and the timer stays at 1000; at 1501 it is allowed and the timer moves to 1501.
        final boolean available = ((mLastNavigated + 500L) < now);
        if (force || available) {
            mLastNavigated = now;
        }
        return available;
    }

    /**
     * Created lazily and nulled when its last delegate is removed, so no map lingers once every
     * host is destroyed.
     */
    private static Map<Lifecycle, FragmentDialogDelegate> sHolder;

    private static FragmentDialogDelegate getDelegate(FragmentActivity activity) {
        Map<Lifecycle, FragmentDialogDelegate> map = getHolder();
        Lifecycle lifecycle = activity.getLifecycle();
        FragmentDialogDelegate delegate = map.get(lifecycle);
        // A cleared weak reference means the host was collected without this delegate being
        // disposed, so it is replaced with a fresh one.
        if (delegate != null && delegate.mActivity.get() == null) {
            delegate.dispose();
            // dispose may have nulled sHolder, so the map is fetched again and the new delegate
            // goes into the live map.
            map = getHolder();
            delegate = null;
        }
        if (delegate == null) {
            delegate = new FragmentDialogDelegate(activity);
            map.put(lifecycle, delegate);
        }
        return delegate;
    }

    private static FragmentDialogDelegate getDelegate(Fragment fragment) {
        Map<Lifecycle, FragmentDialogDelegate> map = getHolder();
        // Keyed by the fragment's own lifecycle, not its view lifecycle, so the delegate outlives
        // view recreation and ends when the fragment is destroyed.
        Lifecycle lifecycle = fragment.getLifecycle();
        FragmentDialogDelegate delegate = map.get(lifecycle);
        if (delegate != null && delegate.mFragment.get() == null) {
            delegate.dispose();
            map = getHolder();
            delegate = null;
        }
        if (delegate == null) {
            delegate = new FragmentDialogDelegate(fragment);
            map.put(lifecycle, delegate);
        }
        return delegate;
    }

    private static void removeDelegate(@NonNull Lifecycle lifecycle) {
        Map<Lifecycle, FragmentDialogDelegate> map = getHolder();
        map.remove(lifecycle);
        if (map.isEmpty()) {
            removeHolder();
        }
    }

    private static Map<Lifecycle, FragmentDialogDelegate> getHolder() {
        if (sHolder == null) {
            sHolder = new ConcurrentHashMap<>();
        }
        return sHolder;
    }

    private static void removeHolder() {
        sHolder = null;
    }

    public static void setFragmentResultListener(@NonNull FragmentActivity fragment
            , @NonNull Class<? extends Fragment> to
            , @NonNull FragmentResultListener listener) {
        // The request key is the target class name, which matches setFragmentResult called by a
        // fragment of that class whose parent manager is this activity's support manager.
        fragment.getSupportFragmentManager().setFragmentResultListener(to.getName()
                , fragment, listener);
    }

    public static void setFragmentResultListener(@NonNull Fragment fragment
            , @NonNull Class<? extends Fragment> to
            , @NonNull FragmentResultListener listener) {
        // Listens on the child manager, matching targets shown from this fragment. The listener is
        // bound to the dialog itself or to the view lifecycle, which must already exist, and
        // results arrive once that owner is at least STARTED.
        fragment.getChildFragmentManager().setFragmentResultListener(to.getName()
                , fragment instanceof DialogFragment ? fragment : fragment.getViewLifecycleOwner()
                , listener);
    }

    public static void setFragmentResult(@NonNull Fragment fragment
            , @NonNull Bundle result) {
        // Sends under the sender's own class name to the manager that holds it, so only listeners
        // registered for that exact class receive it.
        fragment.getParentFragmentManager().setFragmentResult(fragment.getClass().getName(), result);
    }
}

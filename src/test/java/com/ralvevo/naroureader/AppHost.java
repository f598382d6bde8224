package com.ralvevo.naroureader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part under Robolectric: installs the manifest's content providers (as the system does
 * before the app runs), starts the launcher activity and the activities that it starts in turn, and
 * saves a picture of the screen.
 */
public final class AppHost {
    private ActivityController<? extends Activity> top;
    /** The activities started, in the order they were started. */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    public AppHost() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(pkg, PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
    }

    /** Starts the launcher activity, then follows the activities started, and returns the top one. */
    public Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        return start(intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
    }

    /** Starts an activity for the intent, then follows the activities started, and returns the top one. */
    public Activity start(Intent intent) throws Exception {
        top = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        started.add(top);
        return follow();
    }

    /** Runs what is queued on the main thread and starts the activities that were started meanwhile. */
    public Activity follow() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                || (next = shadowOf(top.get()).getNextStartedActivity()) != null) {
            // The system's own screens (a permission request, settings) are not the app's to show.
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(top.get().getPackageName())) {
                System.out.println("Not shown (the system's): " + next);
                continue;
            }
            // A finished activity goes away, as the system would destroy it.
            if (top.get().isFinishing() && !top.get().isDestroyed()) top.pause().stop().destroy();
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) clearTop(next.getComponent().getClassName());
            top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            started.add(top);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return top.get();
    }

    /** As the system does for FLAG_ACTIVITY_CLEAR_TOP: destroys the last running instance of the class and every activity above it. */
    private void clearTop(String className) {
        int i = started.size() - 1;
        while (i >= 0 && (started.get(i).get().isDestroyed() || !started.get(i).get().getClass().getName().equals(className))) i--;
        for (int j = started.size() - 1; i >= 0 && j >= i; j--) {
            ActivityController<? extends Activity> cleared = started.remove(j);
            if (!cleared.get().isDestroyed()) cleared.pause().stop().destroy();
        }
    }

    /** Makes the top activity again from its saved state, as turning the device does; returns the new one. */
    public Activity recreate() {
        top.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        return top.get();
    }

    /** Presses back on the top activity; one that finishes then goes through pause, stop and destroy. */
    public void back() {
        ((androidx.activity.ComponentActivity) top.get()).getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        if (top.get().isFinishing() && !top.get().isDestroyed()) top.pause().stop().destroy();
    }

    /** Runs the main thread's queue until the condition holds, while background work goes on; fails after 20 s. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    /** Gives the device's active network the capabilities of a working connection, so that WorkManager runs work that needs one. */
    public static void onlineNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    public static File screenshot(Activity activity, File file) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}

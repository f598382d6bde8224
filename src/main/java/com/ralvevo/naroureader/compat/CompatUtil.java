/*
 * Static helpers around Android platform calls. They show or hide the system bars, create one
 * low-importance notification channel for each ChannelEnum value, and check or request the
 * POST_NOTIFICATIONS permission. They also open the app's notification settings and report
 * multi-window mode. requestPermissionPostNotification launches the permission request at once,
 * while showRequestPermissionRationale first shows an explanatory dialog and launches the request
 * when that dialog is dismissed. Only hasNotificationPermission and isInMultiWindowMode branch on
 * the SDK level; the others call WindowInsetsController (API 30) and NotificationChannel (API 26)
 * directly.
 */
package com.ralvevo.naroureader.compat;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.utils.notification.ChannelEnum;

public class CompatUtil {
    public static void setInsetControllerVisible(Activity activity, boolean isTopVisible, boolean isBottomVisible) {
        // Builds two bitmasks. For example, with the top visible and the bottom hidden, showTypes
        // holds statusBars and hideTypes holds navigationBars.
        int showTypes = 0;
        int hideTypes = 0;
        if (isTopVisible) {
            showTypes |= WindowInsets.Type.statusBars();
        } else {
            hideTypes |= WindowInsets.Type.statusBars();
        }
        if (isBottomVisible) {
            showTypes |= WindowInsets.Type.navigationBars();
        } else {
            hideTypes |= WindowInsets.Type.navigationBars();
        }

        Window window = activity.getWindow();
        WindowInsetsController controller = window.getInsetsController();
        // A mask stays 0 when no bar falls in that group, so the matching show or hide call is
        // skipped.
        if (0 < showTypes) controller.show(showTypes);
        if (0 < hideTypes) controller.hide(hideTypes);

        // Lets hidden bars reappear for a short time when the user swipes from the screen edge.
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // When the navigation bar is shown, the window insets its content to fit the system bars;
        // when it is hidden, the content is laid out behind them.
        window.setDecorFitsSystemWindows(isBottomVisible);
    }

    public static void initNew(Context context) {
        for (ChannelEnum channel : ChannelEnum.values()) {
            // The enum name is the channel id. Creating a channel with an id that already exists
            // updates its name but keeps the importance the user chose.
            NotificationChannel notificationChannel = new NotificationChannel(channel.name(),
                    channel.getNotificationName(context), NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
            }
        }
    }

    public static void requestPermissionPostNotification(
            FragmentActivity context, ActivityResultLauncher<String> requestLauncher) {
        int permissionCheckResult = ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS);
        // If the permission is already granted, no request is made.
        if (permissionCheckResult == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        requestLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    public static void showRequestPermissionRationale(
            FragmentActivity context, ActivityResultLauncher<String> requestLauncher) {
        int permissionCheckResult = ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS);
        if (permissionCheckResult == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // This is true only when the user has declined the permission before without blocking
        // further requests; otherwise the method does nothing.
        if (ActivityCompat.shouldShowRequestPermissionRationale(context,
                Manifest.permission.POST_NOTIFICATIONS)) {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setMessage(R.string.pref_general_grant_permission_notification_summary)
                    .setPositiveButton(R.string.ok, null)
                    .setOnDismissListener(dialog1 -> {
                        requestLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    })
                    .create();
            dialog.show();
        }
    }

    public static void showNotificationSetting(Context context) {
        Intent intent = new Intent();
        // app_package and app_uid are the extra keys that older settings screens read;
        // EXTRA_APP_PACKAGE is the key that newer ones read.
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra("app_package", context.getPackageName())
                .putExtra("app_uid", context.getApplicationInfo().uid)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        context.startActivity(intent);
    }

    public static boolean hasNotificationPermission(
            @NonNull Context context, @NonNull NotificationManagerCompat manager) {
        // POST_NOTIFICATIONS is a runtime permission from API 33. Below that level, only the
        // user's notification toggle decides whether notifications can be posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        } else {
            return manager.areNotificationsEnabled();
        }
    }

    public static boolean isInMultiWindowMode(Activity activity) {
        // Multi-window mode exists from API 24, so earlier versions always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return activity.isInMultiWindowMode();
        } else {
            return false;
        }
    }
}

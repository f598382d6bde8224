/*
 * Wraps building and posting of notifications. A static one-time init runs CompatUtil.initNew on
 * API 26 and above, and from() calls it before creating each instance. On API 26 and above,
 * builders take the channel constant's name as the channel id; below that they get no channel.
 * Each instance checks notification permission once, when created, and notify then silently drops
 * posts it may not make.
 */
package com.ralvevo.naroureader.utils.notification;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ralvevo.naroureader.compat.CompatUtil;

public class NotificationHelper {
	public final static int NOTIFICATION_ID = 101;
	public final static int NOTIFICATION_ID_UPDATING = 102;
	public final static int NOTIFICATION_ID_FULL_BACKUP = 10300;
	public final static int NOTIFICATION_ID_FULL_RESTORE = 10400;
	public final static int NOTIFICATION_ID_DATA_CLEAR = 10500;
	public final static int NOTIFICATION_ID_WATCH = 105;
	
	private static boolean isInitialized;
	public static void init(Context context) {
		// The static flag makes repeat calls no-ops for the life of the process.
		if (isInitialized) return;
		if (Build.VERSION.SDK_INT >= 26 ) {
			CompatUtil.initNew(context);
		}
		isInitialized = true;
	}
	
	public static NotificationCompat.Builder builder(Context context, ChannelEnum channelEnum) {
		if (Build.VERSION.SDK_INT >= 26) {
			return new NotificationCompat.Builder(context, channelEnum.name());
		}
		
		return builderOld(context);
	}
	
	@SuppressWarnings("deprecation")
	private static NotificationCompat.Builder builderOld(Context context) {
		return new NotificationCompat.Builder(context);
	}
	
	public static NotificationHelper from(Context context) {
		init(context);
		return new NotificationHelper(context);
	}
	
	
	
	private final NotificationManagerCompat mNotificationManager;
	private final boolean mHasPermission;
	private NotificationHelper(Context context) {
		mNotificationManager = NotificationManagerCompat.from(context);
		mHasPermission = CompatUtil.hasNotificationPermission(context, mNotificationManager);
	}
	
	public void notify(int id, Notification notification) {
		if (!mHasPermission) return;
		mNotificationManager.notify(id, notification);
	}
	
	public void cancel(int id) {
		// Cancelling does not consult the permission flag.
		mNotificationManager.cancel(id);
	}
}

/*
 * Lists the notification channels, each constant holding the string resource of its user-visible
 * name, resolved through a Context; NotificationHelper uses the constant's name() as the channel
 * id.
 */
package com.ralvevo.naroureader.utils.notification;

import android.content.Context;

import com.ralvevo.naroureader.R;

public enum ChannelEnum {
	Updating(R.string.notification_channel_updating),
	Updated(R.string.notification_channel_updated),
	FullBackup(R.string.notification_channel_full_backup),
	FullRestore(R.string.notification_channel_full_restore),
	Watch(R.string.notification_channel_watch),
	DataClear(R.string.notification_channel_data_clear);
	
	private final int notificationName;
	
	ChannelEnum(int notificationName) {
		this.notificationName = notificationName;
	}
	
	public String getNotificationName(Context context) {
		return context.getString(notificationName);
	}
}

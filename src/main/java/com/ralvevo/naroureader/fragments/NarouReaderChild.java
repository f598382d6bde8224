/*
 * Base for reader fragments that, on every resume, start a background novel-update job when the
 * saved settings allow it. The check reads the update mode, the Wi-Fi-only option, the last update
 * time and the interval in hours from GS, and any unmet condition skips the update. Helpers
 * forward URLs to the delegate inherited from ReaderFragmentBase.
 */
package com.ralvevo.naroureader.fragments;

import android.content.Context;
import android.os.Bundle;

import com.ralvevo.naroureader.enums.CheckMode;
import com.ralvevo.naroureader.services.UpdateNovelService;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.NetworkUtil;

import java.util.Calendar;

public abstract class NarouReaderChild extends ReaderFragmentBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		update();
	}

	void showInInternalBrowser(String url) {
		mDelegate.toWebViewForImport(url);
	}

	void showInExternalBrowser(String url) {
		mDelegate.showInExternalBrowser(url);
	}

	/*
	 *  子クラスからアップデートできるようにしておく
	 */
	protected void update() {
		// Subclasses that override this can call it again to re-run the same check.
		if (isNeedUpdate()) {
			UpdateNovelService.enqueue(true);
		}
	}

	private boolean isNeedUpdate() {
		Context context = getContext();
		// A detached fragment has no settings to read, so nothing is enqueued.
		if (context == null) return false;
		GS gs = GS.gs(context);
		// アップデートの作動状態がOnかどうか確認
		if (CheckMode.Auto != gs.getHowToCheckUpdate()) return false;
		// WiFi状態で動作するかの設定で現在ネットワークがWiFiでないを確認
		if (gs.isCheckUpdateOnlyWifi() && NetworkUtil.isWifiDisabled(context)) return false;

		// 上記以外の条件で最終更新時間を確認
		long lastUpdateMs = gs.getLastUpdateTime();
		// The threshold is now minus the interval in hours: with a 6-hour interval at 12:00 it is
		// 06:00, so a last update at 05:00 triggers one and one at 07:00 does not.
		Calendar threshold = Calendar.getInstance();
		threshold.add(Calendar.HOUR, gs.getCheckUpdateInterval() * -1);

		return lastUpdateMs < threshold.getTime().getTime();
	}
}

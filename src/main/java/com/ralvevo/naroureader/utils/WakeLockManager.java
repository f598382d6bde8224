/*
 * Wraps a partial wake lock that keeps the CPU running. acquire() takes it only if it is not held
 * and lets it time out after 3,000,000 ms, and release() ignores runtime exceptions from the
 * release call.
 */
package com.ralvevo.naroureader.utils;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockManager {
	private PowerManager.WakeLock wl;
	private static final long DEFAULT_TIME_OUT = 3000000L;
	private String tag;

	public WakeLockManager(Context context, String tag){
		this.tag = tag;
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		if(pm != null){
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		}
	}
	
	public void acquire() {
		if (!wl.isHeld())
		{
			wl.acquire(DEFAULT_TIME_OUT);
		}
	}

	public void acquire(long timeout) {
		// Unlike acquire(), this does not check whether the lock is already held.
		wl.acquire(timeout);
	}
	public void release() {
		if(wl != null && wl.isHeld()){
			try{
				wl.release();
			} catch (RuntimeException e)
			{
			}
		}
	}
}

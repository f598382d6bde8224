/*
 * Makes a view repeat its click while it is held after a long press. A long click sets a shared
 * flag and starts a runnable that clicks and reposts itself every repeatInterval milliseconds.
 * Lifting, cancelling or leaving the touch clears the flag, and the next pending run then stops
 * without clicking.
 */
package com.ralvevo.verticaltextview;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * 長押し連打のアダプター
 */
public class LongClickRepeatAdapter {
    /**
     * The default gap between repeated clicks gives about ten clicks per second.
     */
    private static final int REPEAT_INTERVAL = 100; // 100ms


    /**
     * 長押し連打を設定
     *
     * @param viewTarget ボタンview
     */
    public static void bless(final View viewTarget) {
        bless(REPEAT_INTERVAL, viewTarget);
    }

    /**
     * 長押し連打を設定
     *
     * @param repeatInterval    間隔
     * @param viewTarget        ボタンview
     */
    public static void bless(final int repeatInterval, final View viewTarget) {
        // A Handler made without arguments binds to the calling thread's Looper, so bless must run
        // on a thread that has one, such as the main thread.
        final Handler handler = new Handler();
        final BooleanWrapper isContinue = new BooleanWrapper(false);
        final Runnable repeatRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isContinue.value) {
                    return;
                }
                viewTarget.performClick();
                handler.postDelayed(this, repeatInterval);
            }
        };
        viewTarget.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                isContinue.value = true;
                handler.post(repeatRunnable);
                return true;
            }
        });
        viewTarget.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        isContinue.value = false;
                        break;
                }
                // Returning false keeps the view's own touch handling, which is what detects the
                // long click.
                return false;
            }
        });
    }

    private static class BooleanWrapper {
        public boolean value;

        public BooleanWrapper(boolean value) {
            this.value = value;
        }
    }
}

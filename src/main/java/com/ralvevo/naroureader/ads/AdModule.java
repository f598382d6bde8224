/*
 * Wraps the mobile ads SDK behind static entry points: a one-time initialize, a medium-rectangle
 * banner added to a given container, and an interstitial returned through the app's InterstitialAd
 * interface. Both kinds are throttled by times stored in GS. The banner is skipped for 3 minutes
 * after its last click, and the interstitial is withheld for 12 hours after the stored show time.
 * Each created ad observes a lifecycle: resume starts a timer that loads every 30 minutes, counted
 * from the last successful load, and stop cancels it. Timer ticks are posted to a Handler created
 * with the object, so loads run on that handler's looper rather than on the Timer thread.
 */
package com.ralvevo.naroureader.ads;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.interfaces.InterstitialAd;
import com.ralvevo.naroureader.settings.GS;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * 広告モジュール、唯一の広告モジュール実装への窓口
 */
public class AdModule {

    /**
     * Guarded by the synchronized initialize, so concurrent first calls start the SDK only once
     * per process.
     */
    private static boolean sIsInitialized = false;
    /**
     * The banner click cooldown and the reload period are in minutes; the interstitial cooldown is
     * in hours.
     */
    private static final long CLICKABLE_INTERVAL_BANNER_MIN = 3;
    private static final long CLICKABLE_INTERVAL_INTERSTITIAL_HOURS = 12;
    private static final long RELOAD_PERIOD_MIN = 30;

    public static synchronized void initialize(Context context) {
        if (sIsInitialized) return;
        sIsInitialized = true;
        MobileAds.initialize(context, initializationStatus -> {});
    }

    // バナー処理のセットアップ
    public static void bindViewerLastPageInStream(LifecycleOwner owner, ViewGroup parent) {
        long now = Calendar.getInstance().getTimeInMillis();
        long lastClick = GS.gs().getAdLastInStreamClickTime();
        // Math.abs also suppresses the banner when the stored time is up to 3 minutes in the
        // future. A click 2 minutes ago gives 120,000 ms, which is under 180,000, so nothing is
        // added.
        if (Math.abs(now - lastClick) < TimeUnit.MINUTES.toMillis(CLICKABLE_INTERVAL_BANNER_MIN)) {
            // 最後のクリックから一定期間は広告を表示しない
            return;
        }

        Context context = parent.getContext();

        TypedValue typedValueTest = new TypedValue();
        // The ad unit id comes from the current theme's admob_banner attribute, so it follows
        // whatever string the active theme points to.
        context.getTheme().resolveAttribute(R.attr.admob_banner, typedValueTest, true);
        String adUnitId = context.getString(typedValueTest.resourceId);

        AdView adView = new AdView(context.getApplicationContext());
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(adUnitId);
        parent.addView(adView);

        // Lifecycleに連動して定期的にloadを行うオブジェクト生成
        BannerAd bannerAd = new BannerAd(adView);
        Lifecycle lifecycle = owner.getLifecycle();
        // If the owner is already resumed, adding the observer replays the missed events, so
        // onResume runs at once. Because lastLoad starts at 0, the first load is then scheduled
        // with zero delay.
        lifecycle.addObserver(bannerAd);
    }

    public static InterstitialAd getInterstitial(AppCompatActivity activity, Runnable onCloseCallback) {
        long now = Calendar.getInstance().getTimeInMillis();
        long lastShow = GS.gs().getAdLastInterstitialShowTime();
        // Inside the 12-hour window this returns null, so callers must handle a missing
        // interstitial.
        if (Math.abs(now - lastShow) < TimeUnit.HOURS.toMillis(CLICKABLE_INTERVAL_INTERSTITIAL_HOURS)) {
            // インタースティシャルは広告が表示された頻度を一定期間抑える
            return null;
        }

        // The new object registers itself on the activity's lifecycle in its constructor, so
        // loading begins once the activity is resumed.
        return new InterstitialAdImpl(activity, onCloseCallback);
    }

    /**
     * Views that are not AdView instances are ignored, so callers can pass any view.
     */
    public static void pause(View view) {
        if (view instanceof AdView) {
            AdView adView = (AdView) view;
            adView.pause();
        }
    }

    public static void destroy(View view) {
        if (view instanceof AdView) {
            AdView adView = (AdView) view;
            adView.destroy();
        }
    }

    private static AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    private static class BannerAd implements DefaultLifecycleObserver {

        private final Handler handler = new Handler();
        private final AdView ad;
        private Timer timer;
        private long lastLoad;
        private boolean destroyed;

        private BannerAd(AdView adView) {
            this.ad = adView;

            this.ad.setAdListener(new AdListener() {
                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // 広告がクリックされた際の処理
                    long now = Calendar.getInstance().getTimeInMillis();
                    // The recorded click time is what bindViewerLastPageInStream later reads to
                    // skip banners for 3 minutes.
                    GS.gs().setAdLastInStreamClickTime(now);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // lastLoad lets setReloadTimer shorten the first delay after a resume to the
                    // remainder of the 30 minutes.
                    lastLoad = Calendar.getInstance().getTimeInMillis();
                }
            });
        }

        @Override
        public void onResume(@NonNull LifecycleOwner owner) {
            setReloadTimer();
        }

        @Override
        public void onStop(@NonNull LifecycleOwner owner) {
            // Loads therefore stop between onStop and the next onResume; a paused but still
            // started owner keeps its timer.
            cancelTimer(timer);
        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            // Only setReloadTimer checks this flag; the timer was already cancelled by onStop,
            // which the lifecycle dispatches before destroy.
            destroyed = true;
        }

        private void load() {
            ad.loadAd(getAdRequest());
        }

        private void setReloadTimer() {
            if (destroyed) return;

            long now = Calendar.getInstance().getTimeInMillis();
            long reloadPeriod = TimeUnit.MINUTES.toMillis(RELOAD_PERIOD_MIN);
            // If lastLoad is 0, the delay clamps to 0 and the load is immediate. A load 10 minutes
            // ago gives a 20-minute delay, after which loads repeat every 30 minutes.
            long adjustedDelay = Math.max(0, reloadPeriod - (now - lastLoad));
            // タイマー設定前にキャンセルしてから作成してゴミを残さない
            cancelTimer(timer);
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // run executes on the Timer's own thread; posting moves the SDK call onto the
                    // handler's thread.
                    handler.post(() -> load());
                }
            }, adjustedDelay, reloadPeriod);
        }
    }

    /**
     * Holds at most one loaded interstitial. isAvailable reports whether one is held, and the
     * dismissal callback clears it.
     */
    private static class InterstitialAdImpl implements InterstitialAd, DefaultLifecycleObserver {

        private final Handler handler = new Handler();
        private final Runnable onCloseCallback;
        private final AppCompatActivity activity;
        private com.google.android.gms.ads.interstitial.InterstitialAd ad;
        private Timer timer;
        private long lastLoad;
        private boolean showing;
        private boolean destroyed;

        private InterstitialAdImpl(AppCompatActivity activity, Runnable onCloseCallback) {
            this.activity = activity;
            this.onCloseCallback = onCloseCallback;
            activity.getLifecycle().addObserver(this);
        }

        @Override
        public boolean isAvailable() {
            return ad != null;
        }

        @Override
        public void show() {
            if (destroyed || ad == null) return;
            // The flag is set before showing; while it is set, setReloadTimer returns early, so no
            // new reload timer starts on later resumes.
            showing = true;
            ad.show(activity);
        }

        @Override
        public void onResume(@NonNull LifecycleOwner owner) {
            setReloadTimer();
        }

        @Override
        public void onStop(@NonNull LifecycleOwner owner) {
            cancelTimer(timer);
        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            destroyed = true;
        }

        private void setInterstitialAd(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
            // A load that completes after the activity is destroyed is discarded.
            if (destroyed) return;
            this.ad = ad;
            this.ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // The dismissed ad is dropped first, so isAvailable turns false.
                    // onCloseCallback then runs only if the activity has not been destroyed
                    // meanwhile.
                    InterstitialAdImpl.this.ad = null;
                    if (destroyed) return;
                    onCloseCallback.run();
                }
            });
        }

        private void load() {
            Context context = activity.getApplicationContext();
            // Unlike the banner, the interstitial unit id is a plain string resource and does not
            // depend on the theme.
            String interstitialId = activity.getString(R.string.admob_interstitial);
            com.google.android.gms.ads.interstitial.InterstitialAd.load(
                    context, interstitialId, getAdRequest(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                            super.onAdLoaded(interstitialAd);
                            lastLoad = Calendar.getInstance().getTimeInMillis();
                            // Each successful load replaces any interstitial already held and
                            // attaches a fresh dismissal callback to it.
                            setInterstitialAd(interstitialAd);
                        }
                    });
        }

        private void setReloadTimer() {
            // Besides destruction, an interstitial that has been shown also stops new timers from
            // being set.
            if (destroyed || showing) return;

            long now = Calendar.getInstance().getTimeInMillis();
            long reloadPeriod = TimeUnit.MINUTES.toMillis(RELOAD_PERIOD_MIN);
            long adjustedDelay = Math.max(0, reloadPeriod - (now - lastLoad));
            // タイマー設定前にキャンセルしてから作成してゴミを残さない
            cancelTimer(timer);
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(() -> load());
                }
            }, adjustedDelay, reloadPeriod);
        }
    }

    /**
     * A null timer is ignored. cancel stops future runs and purge removes the cancelled tasks from
     * the queue; the caller's field still refers to the cancelled Timer until it is replaced.
     */
    private static void cancelTimer(Timer timer) {
        if (timer == null) return;
        timer.cancel();
        timer.purge();
    }
}

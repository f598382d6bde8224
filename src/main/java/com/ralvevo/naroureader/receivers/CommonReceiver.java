/*
 * Handles broadcasts that this app's own PendingIntents send to this receiver, choosing one action
 * from the int "KEY_MODE" extra. Two modes cancel a running service whose UUID travels as a string
 * in "KEY_ITEM". The other two run a use case that turns flags off. The static factories build
 * explicit intents to this class with the mode extra, and the UUID where needed, and wrap them as
 * broadcast or activity PendingIntents. Which of them get distinct PendingIntents depends only on
 * request code, because extras do not make PendingIntents distinct.
 */
package com.ralvevo.naroureader.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvevo.naroureader.domain.usecases.UpdateNovelsUpdateFlgOffUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateWatchListNewFlgOffUseCase;
import com.ralvevo.naroureader.services.FullBackupService;
import com.ralvevo.naroureader.services.UpdateNovelService;

import java.util.UUID;

public class CommonReceiver extends BroadcastReceiver {

    private static final String TAG = "CommonReceiver";
    private static final int MODE_CANCEL_UPDATE_SERVICE = 101;
    public static final int MODE_CANCEL_FULL_BACKUP_SERVICE = 102;
    public static final int MODE_CLEANUP_UPDATE_STATUS = 201;
    public static final int MODE_CLEANUP_NEW_POST = 202;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives 0, which matches no case, so intents without a mode are ignored.
        int mode = intent.getIntExtra("KEY_MODE", 0);
        switch (mode) {
            case MODE_CANCEL_UPDATE_SERVICE:
                cancelUpdateService(context, intent);
                break;
            case MODE_CLEANUP_UPDATE_STATUS:
                cleanupUpdateStatus();
                break;
            case MODE_CLEANUP_NEW_POST:
                cleanupNewPost();
                break;
            case MODE_CANCEL_FULL_BACKUP_SERVICE:
                cancelFullBackupService(context, intent);
                break;
        }
    }

    public static PendingIntent cancelUpdateServicePendingIntent(Context context, UUID uuid) {
        // Extras do not make PendingIntents distinct, so the mode is the request code: this stays
        // apart from the full backup's cancel. FLAG_UPDATE_CURRENT puts the UUID from the latest
        // call into it.
        return PendingIntent.getBroadcast(context, MODE_CANCEL_UPDATE_SERVICE, provideIntent(context, MODE_CANCEL_UPDATE_SERVICE).putExtra("KEY_ITEM", uuid.toString())
                , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Request code 0 with no FLAG_IMMUTABLE. Because all these intents target the same class, any
     * mode passed here matches the same PendingIntent as the full backup's cancel, and
     * FLAG_UPDATE_CURRENT writes this call's mode and UUID over it.
     */
    public static PendingIntent cancelPendingIntentOld(Context context, UUID uuid, int mode) {
        return PendingIntent.getBroadcast(context, 0, provideIntent(context, mode).putExtra("KEY_ITEM", uuid.toString())
                , PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Uses request code 0, not its mode, so it shares one PendingIntent with
     * cancelPendingIntentOld. The extras from the latest call of either one are the ones
     * delivered.
     */
    public static PendingIntent cancelFullBackupPendingIntent(Context context, UUID uuid) {
        return PendingIntent.getBroadcast(context, 0, provideIntent(context, MODE_CANCEL_FULL_BACKUP_SERVICE).putExtra("KEY_ITEM", uuid.toString())
                , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The mode doubles as the request code, so each mode keeps its own PendingIntent. With no
     * update flag, an existing one is returned unchanged, which is fine here because the mode
     * extra never varies for a given request code.
     */
    public static PendingIntent pendingIntent(Context context, int mode) {
        return PendingIntent.getBroadcast(context, mode, provideIntent(context, mode)
        , PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * FLAG_ONE_SHOT lets it fire only once. Every caller uses request code 0, so passed intents
     * that compare equal apart from extras resolve to one PendingIntent.
     */
    public static PendingIntent activityPendingIntent(Context context, Intent provideIntent) {
        return PendingIntent.getActivity(context, 0, provideIntent
                , PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent activityPendingIntentOld(Context context, Intent provideIntent) {
        return PendingIntent.getActivity(context, 0, provideIntent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * The parameter named flag is passed as the request code, while the PendingIntent flag is
     * always FLAG_ONE_SHOT.
     */
    private static PendingIntent providePendingIntentOld(Context context, int mode, int flag) {
        return PendingIntent.getBroadcast(context, flag, provideIntent(context, mode), PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * An explicit component, so the broadcast is delivered only to this receiver.
     */
    private static Intent provideIntent(Context context, int mode) {
        return new Intent(context, CommonReceiver.class)
                .putExtra("KEY_MODE", mode);
    }

    private void cancelUpdateService(Context context, Intent intent) {
        String uuid = intent.getStringExtra("KEY_ITEM");
        // Without a UUID nothing is cancelled. A malformed string makes UUID.fromString throw
        // IllegalArgumentException.
        if (uuid != null) {
            UpdateNovelService.cancel(context, UUID.fromString(uuid));
        }
    }

    private void cancelFullBackupService(Context context, Intent intent) {
        String uuid = intent.getStringExtra("KEY_ITEM");
        if (uuid != null) {
            FullBackupService.cancel(context, UUID.fromString(uuid));
        }
    }

    private void cleanupUpdateStatus() {
        UpdateNovelsUpdateFlgOffUseCase.with().once();
    }

    private void cleanupNewPost() {
        UpdateWatchListNewFlgOffUseCase.with().once();
    }

}

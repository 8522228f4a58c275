/*
 * Receives the broadcasts sent by the playback notification's buttons. CLOSE only cancels
 * notification 4102 and leaves the player as it is; PLAY, PAUSE, NEXT and PREVIOUS are passed to
 * whatever handler PlaybackBridge currently holds, and every other action is ignored.
 */
package elvivex.nex1music.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.ObjectUtils;
import unnamed.PlaybackActionHandler;
import unnamed.PlaybackBridge;

public final class PlaybackControlReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (ObjectUtils.equal(intent.getAction(), "nex1music.action.CLOSE")) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(4102);
            return;
        }
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "nex1music.action.NEXT":
                case "nex1music.action.PAUSE":
                case "nex1music.action.PLAY":
                case "nex1music.action.PREVIOUS":
                    break;
                default:
                    return;
            }

            // Forward the action to the active player, if any
            PlaybackActionHandler handler = PlaybackBridge.handler;
            if (handler != null) {
                handler.onAction(intent.getAction());
            }
        }
    }
}

package com.fenridex.audioBookPlayer2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Forwards remote control (media button) intents to the running PlayerService.
 */
public class RemoteControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        T.d("RCR Got remote control intent action=" + intent.getAction());
        // mInstance is null before onCreate and after onDestroy; then the key is dropped.
        if (PlayerService.mInstance != null) {
            PlayerService.mInstance.mBroadcastReceiver.onReceive(context, intent);
        }
    }
}

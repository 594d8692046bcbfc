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
        // Needs a live PlayerService; mInstance is null before onCreate and after onDestroy.
        PlayerService.mInstance.mBroadcastReceiver.onReceive(context, intent);
    }
}

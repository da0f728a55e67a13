/*
 * Receives the registered player broadcasts, hands each intent to the shared SongResponse and
 * then, if a callback is set, passes that response to it. It does nothing until songResponse is
 * assigned.
 */
package com.talnerex.modules.java;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SongReceiver extends BroadcastReceiver {
    String TAG = "SongReceiver";

    public SongJavaModule.SongResponse songResponse;
    public SongJavaModule.SongModuleCallback callback;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (songResponse == null) return;
        String action = intent.getAction();
        songResponse.parseData(intent);
        if (callback != null) {
            callback.getPlayingSongInfo(songResponse);
        }
    }
}

/*
 * Exposes music-stream volume and playback state to JavaScript as "MusicController" and pushes a
 * "musicVolumeChanged" event carrying the current STREAM_MUSIC level whenever the system
 * volume-change broadcast arrives. The constructor registers the broadcast receiver and subscribes
 * to host lifecycle events. onHostDestroy unregisters the receiver and clears the field, and the
 * next onHostResume registers a new one; the null field is what tells onHostResume to register
 * again. Volume writes are clamped to the stream's valid range.
 */
package com.talnerex.modules.react;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.talnerex.modules.java.SharedDataJavaModule;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class SongReactModule extends ReactContextBaseJavaModule implements LifecycleEventListener
{
    static String TAG = "SongReactModule";

    private ReactApplicationContext mContext;
    private BroadcastReceiver mMusicVolumeReceiver;
    private AudioManager.AudioPlaybackCallback mAudioPlaybackCallback;
    private AudioManager am;

    SharedDataJavaModule sharedData = SharedDataJavaModule.getInstance();

    public SongReactModule(ReactApplicationContext context)
    {
        super(context);
        mContext = context;
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The receiver is registered at construction, unregistered in onHostDestroy and registered
        // again on the next onHostResume.
        context.addLifecycleEventListener(this);
        registerMusicVolumeReceiver();
    }

    @Override
    public String getName()
    {
        return "MusicController";
    }

    private void registerMusicVolumeReceiver() {

        // The receiver object is created only when missing, but registration runs on every call,
        // so callers must not invoke this while a receiver is already registered.
        if (mMusicVolumeReceiver == null) {
            mMusicVolumeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    // No stream type is read from the intent, so each broadcast of this action
                    // sends the current music level, even when another stream changed.
                    if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {

                        WritableMap map = Arguments.createMap();
                        map.putInt("value", am.getStreamVolume(AudioManager.STREAM_MUSIC));
                        sharedData.sendEvent("musicVolumeChanged", map);
                    }
                }
            };
        }

        mContext.registerReceiver(mMusicVolumeReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION" ));
    }

    private void unregisterMusicVolumereceiver() {

        if (mMusicVolumeReceiver == null) {
            return;
        }
        mContext.unregisterReceiver(mMusicVolumeReceiver);
        // Clearing the field is what lets onHostResume register a fresh receiver after the host is
        // destroyed.
        mMusicVolumeReceiver = null;
    }

    @ReactMethod
    public void getMusicMaxVolume(Promise promise) {
        promise.resolve(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    @ReactMethod
    public void getMusicVolume(Promise promise) {
        promise.resolve(am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @ReactMethod
    public void setMusicVolume(int amount) {
        int maxIndex = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Clamped to 0..max: with a maximum of 15, an amount of 20 becomes 15 and -3 becomes 0.
        if (amount > maxIndex) {
            amount = maxIndex;
        } else if (amount < 0) {
            amount = 0;
        }
        // Flags 0 changes the volume without showing the system volume UI.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, amount, 0);
    }

    @ReactMethod
    public void isMusicPlaying(Promise promise) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        promise.resolve(audioManager.isMusicActive());
    }

    @Override
    public void onHostResume() {
        if (mMusicVolumeReceiver == null) registerMusicVolumeReceiver();
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {
        unregisterMusicVolumereceiver();
    }
}

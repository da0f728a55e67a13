/*
 * Lets JavaScript read and set the music stream volume and hear about volume changes. The
 * constructor registers a broadcast receiver for the volume-changed action. Each such broadcast
 * becomes a "musicVolumeChanged" event carrying the current music volume, sent through the shared
 * data singleton. addListener and removeListeners exist for the JavaScript event emitter and only
 * log.
 */
package com.talnerex.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.talnerex.gaiav2.SharedDataJavaModule;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class SongReactModule extends ReactContextBaseJavaModule {
    static String TAG = "SongReactModule";

    /**
     * Non-null exactly while registered. The null checks mean a second register or unregister call
     * does nothing.
     */
    private BroadcastReceiver mMusicVolumeReceiver;
    private AudioManager.AudioPlaybackCallback mAudioPlaybackCallback;
    /**
     * Fetched once in the constructor and reused by the volume methods and by the receiver.
     */
    private AudioManager am;
    private ReactApplicationContext mContext;


    SharedDataJavaModule sharedData = SharedDataJavaModule.getInstance();

    public SongReactModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
        am = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);

        // Registering in the constructor means volume events flow from the moment the module is
        // created.
        registerMusicVolumeReceiver();
    }

    private void registerMusicVolumeReceiver() {
        if (mMusicVolumeReceiver == null) {
            mMusicVolumeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String intentAction = intent.getAction();
                    // The value sent is always the music stream's level, whichever stream's change
                    // raised the broadcast.
                    if (!intentAction.equals("android.media.VOLUME_CHANGED_ACTION")) {
                        return;
                    }
                    WritableMap map = Arguments.createMap();
                    map.putInt("value", am.getStreamVolume(AudioManager.STREAM_MUSIC));
                    sharedData.sendEvent("musicVolumeChanged", map);
                }
            };
            IntentFilter intentFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
            mContext.registerReceiver(mMusicVolumeReceiver, intentFilter);
        }
    }

    private void unregisterMusicVolumereceiver() {
        // Returning early when nothing is registered avoids the exception unregisterReceiver
        // throws for an unknown receiver.
        if (mMusicVolumeReceiver == null) {
            return;
        }
        mContext.unregisterReceiver(mMusicVolumeReceiver);
        // Clearing the field lets registerMusicVolumeReceiver register a fresh receiver later.
        mMusicVolumeReceiver = null;
    }

    /** getMusicMaxVolume
     * - 音楽ストリームの最大音量を取得
     */
    @ReactMethod
    public void getMusicMaxVolume(Promise promise) {
        promise.resolve(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * getMusicVolume について
     * - 現在の音量を取得
     */
    @ReactMethod
    public void getMusicVolume(Promise promise) {
        promise.resolve(am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** 
     * setMusicVolume について
     * - setter関数は明示的に最大音量、最小音量のガードを入れる
     */
    @ReactMethod
    public void setMusicVolume(int value) {
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Clamps into the range 0 to max. With a maximum of 15, a value of 20 becomes 15, -3
        // becomes 0, and 7 stays 7.
        int cutVolume = value > maxVolume ? maxVolume : (value < 0 ? 0 : value);
        // Flags 0 set the level without showing the volume UI or playing a sound.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, cutVolume, 0);
     }

    /**
     * isMusicPlaying について
     * - 音楽が再生中かどうかを返す
     */
    @ReactMethod
    public void isMusicPlaying(Promise promise) {
        // This local variable shadows the field but comes from the same context.
        AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        promise.resolve(am.isMusicActive());
    }

    /**
     * EventEmitterメソットの初期定義
     */
    @ReactMethod
    public void addListener(String eventName) {
        com.talnerex.gaiav2.Utils.logDebug(TAG, "addListener: " + eventName);
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        com.talnerex.gaiav2.Utils.logDebug(TAG, "removeListeners: " + count);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as "MusicController", not by its class name.
        return "MusicController";
    }

}

/*
 * Plays two short bundled sounds with alarm usage for JavaScript. initializeSoundPool builds a
 * static pool, loads both sounds, and switches the current activity's volume keys to the alarm
 * stream. The play methods use the stored sound ids, and releaseSoundPool restores the saved
 * stream and frees the pool. The pool must be initialized before any play call, because the static
 * fields start out empty.
 */
package com.talnerex.modules;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.talnerex.R;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class SoundPoolModule extends ReactContextBaseJavaModule {
    ReactApplicationContext reactContext;
    /**
     * Static, so the pool and the sound ids are shared by every instance of this module.
     */
    public static SoundPool soundPool;
    public static int shutterSound;
    public static int completeSound;
    public static int savedVolumeControlStream;

    public SoundPoolModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "SoundPoolModule";
    }

    @ReactMethod
    public void initializeSoundPool() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        soundPool = new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .setMaxStreams(2)
                .build();

        // Loading runs asynchronously. The ids are returned at once, and the listener below only
        // logs each sample's load status.
        shutterSound = soundPool.load(reactContext, R.raw.shutter, 1);
        completeSound = soundPool.load(reactContext, R.raw.complete, 1);

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                Log.d("debug", "soundpool sampleId=" + sampleId);
                Log.d("debug", "soundpool status=" + status);
            }
        });

        // The previous stream is saved so that releaseSoundPool can put it back.
        savedVolumeControlStream = getCurrentActivity().getVolumeControlStream();
        getCurrentActivity().setVolumeControlStream(AudioManager.STREAM_ALARM);
    }

    @ReactMethod
    public void playShutter() {
        Log.d("debug", "soundpool shutter");
        // Plays at full volume on both channels, with priority 0, no looping and the normal
        // playback rate.
        soundPool.play(shutterSound, 1f, 1f, 0, 0, 1f);
    }

    @ReactMethod
    public void playComplete() {
        Log.d("debug", "soundpool shutter");
        soundPool.play(completeSound, 1f, 1f, 0, 0, 1f);
    }

    @ReactMethod
    public void releaseSoundPool() {
        // Restores the volume-key stream saved during initialization.
        getCurrentActivity().setVolumeControlStream(savedVolumeControlStream);
        Log.d("debug", "soundpool released / StreamType:" + getCurrentActivity().getVolumeControlStream());
        soundPool.release();
        soundPool.unload(shutterSound);
        soundPool.unload(completeSound);
    }
}

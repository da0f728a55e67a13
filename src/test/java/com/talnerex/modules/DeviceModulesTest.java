/*
 * Checks several device-facing modules through the phone harness: deep links, vibration, reverse
 * geocoding, recording audio focus, music volume, the sound pool and the 360 Reality Audio checks.
 * Each test sends command lines and compares the output lines. Harness commands such as "#place",
 * "#audio", "#install", "#result" and "#close" set up the device, or answer a launched activity,
 * between calls.
 */
package com.talnerex.modules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.talnerex.PhoneTest;
import com.talnerex.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** DeepLinkModule, HapticFeedbackModule, Geocoding, RecordingModule, MusicController, SoundPoolModule, Sony360raModule. */
public class DeviceModulesTest extends PhoneTest {
  private static final String PERSONALIZE = "jp.co.sony.threesixtyra.settings.ACTION_PERSONALIZE";

  @Test
  public void deepLinksOpenOrReject() {
    // A URL that some app can handle resolves null and is also reported as an activity start with
    // the VIEW action and the URL as data.
    assertRun("DeepLinkModule.openDeepLink \"https://example.com/a?b=1\"",
        "resolve null", "activity android.intent.action.VIEW https://example.com/a?b=1");
    // A scheme that no installed app handles is rejected, and the message carries the intent
    // action.
    assertRun("DeepLinkModule.openDeepLink \"nothing://here\"", "reject android.intent.action.VIEW");
    assertRun("DeepLinkModule.isInstalledApp \"com.android.browser\"", "resolve true");
    assertRun("DeepLinkModule.isInstalledApp \"com.no.such.app\"", "resolve false");
    // After "#close" there is no current activity, so the next open is rejected instead of
    // launched.
    run("#close");
    assertRun("DeepLinkModule.openDeepLink \"https://example.com/\"", "reject No current activity to open https://example.com/");
  }

  @Test
  public void hapticFeedbackVibrates() {
    assertRun("HapticFeedbackModule.trigger 120", "vibrate 120");
  }

  @Test
  public void geocodingGivesTheCountryCode() {
    // A single place is registered near the query point (35.68, 139.76, JP). The query at 35.7,
    // 139.7 is close to it and still gives "JP".
    run("#place 35.68 139.76 JP");
    assertRun("Geocoding.getFromLocation 35.7 139.7", "resolve \"JP\"");
    // A point with no place and a latitude of 95, which is outside the valid range, both resolve
    // an empty string rather than rejecting.
    assertRun("Geocoding.getFromLocation 0 0", "resolve \"\"");
    assertRun("Geocoding.getFromLocation 95 0", "resolve \"\"");
  }

  @Test
  public void recordingTakesFocusAndScoLink() {
    // The call resolves the focus-request result code, and the harness also logs the focus gain
    // type that was asked for.
    assertRun("RecordingModule.getAudioFocus",
        "resolve " + AudioManager.AUDIOFOCUS_REQUEST_GRANTED, "audio focus " + AudioManager.AUDIOFOCUS_GAIN);
    assertRun("RecordingModule.startRecorderAudio", "resolve null", "sco on");
    assertRun("RecordingModule.stopRecorderAudio", "resolve null", "sco off");
  }

  @Test
  public void musicVolumeIsClampedAndReported() {
    AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    // The maximum is read from the shadow AudioManager so the expected values follow the test
    // device instead of a fixed number.
    int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    assertRun("MusicController.getMusicMaxVolume", "resolve " + max);
    // Out-of-range volumes are clamped: max + 5 is reported as max and -3 as 0, while 4 passes
    // through unchanged. Each set is reported through the musicVolumeChanged event, not through a
    // resolve.
    assertRun("MusicController.setMusicVolume " + (max + 5), "event musicVolumeChanged {\"value\":" + max + "}");
    assertRun("MusicController.getMusicVolume", "resolve " + max);
    assertRun("MusicController.setMusicVolume -3", "event musicVolumeChanged {\"value\":0}");
    assertRun("MusicController.setMusicVolume 4", "event musicVolumeChanged {\"value\":4}");
    assertRun("MusicController.isMusicPlaying", "resolve false");
  }

  @Test
  public void soundPoolPlaysItsSoundsAndRestoresTheVolumeStream() {
    // The activity's stream is saved first so the test can check that releasing the pool puts it
    // back.
    int stream = phone.activity().getVolumeControlStream();
    assertRun("SoundPoolModule.initializeSoundPool");
    // Initializing the pool switches the activity's volume keys to the alarm stream.
    assertEquals(AudioManager.STREAM_ALARM, phone.activity().getVolumeControlStream());
    assertRun("SoundPoolModule.playShutter", "sound shutter");
    assertRun("SoundPoolModule.playComplete", "sound complete");
    assertRun("SoundPoolModule.releaseSoundPool");
    assertEquals(stream, phone.activity().getVolumeControlStream());
  }

  @Test
  public void sony360raFollowsTheSystem() {
    // Certification follows the "com.sony.360ra" system feature, and isOptimized follows the
    // "360ra_hrtf_personalized" audio parameter set with "#audio".
    assertRun("Sony360raModule.getConstants", "resolve {\"isCertifiedAndroid\":false}");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("com.sony.360ra", true);
    assertRun("Sony360raModule.getConstants", "resolve {\"isCertifiedAndroid\":true}");
    assertRun("Sony360raModule.isOptimized", "resolve false");
    run("#audio 360ra_hrtf_personalized=1");
    assertRun("Sony360raModule.isOptimized", "resolve true");
    // Both answers stay the same after "#close", so these two calls need no current activity.
    run("#close");
    assertRun("Sony360raModule.getConstants", "resolve {\"isCertifiedAndroid\":true}");
    assertRun("Sony360raModule.isOptimized", "resolve true");
  }

  @Test
  public void sony360raProcessResolvesFromTheResult() {
    // With no app handling the personalize action, the request is rejected at once.
    assertRun("Sony360raModule.request360raProcess", "reject Failed to requestSony360raProcess");
    run("#install com.example.threesixty " + PERSONALIZE);
    assertRun("Sony360raModule.request360raProcess", "activity " + PERSONALIZE);
    // "#result" answers with a request code and a result code. Request code 255 with -1
    // (RESULT_OK) resolves true, and 0 (RESULT_CANCELED) resolves false.
    assertRun("#result 255 -1", "resolve true");
    run("Sony360raModule.request360raProcess");
    assertRun("#result 255 0", "resolve false");
    run("Sony360raModule.request360raProcess");
    // A second request while one is pending rejects the first as "Canceled" and launches the
    // activity again for the new one.
    assertRun("Sony360raModule.request360raProcess",
        "reject requestSony360raProcess: Canceled", "activity " + PERSONALIZE);
    // A result for request code 7 produces no output, so the pending request waits until code 255
    // arrives.
    assertRun("#result 7 -1");
    assertRun("#result 255 -1", "resolve true");
  }
}

/*
 * Checks CommonModule's bridge calls by writing each call as a command line for the phone harness
 * from PhoneTest and comparing the output strings it returns: resolves, started activities and
 * dialog events. Between calls, device state is changed either with Robolectric shadows or with
 * harness commands that begin with "#". Later assertions depend on what earlier lines set, so the
 * order of calls inside each test matters.
 */
package com.talnerex.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;

import com.talnerex.PhoneTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Each test gets a fresh temporary folder from the rule, so files written in one test are not seen
 * by another.
 */
public class CommonModuleTest extends PhoneTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  @Test
  public void textWidthGrowsWithTheText() {
    // The output line is "resolve " followed by the width, and those eight characters are cut off
    // before parsing, so "resolve 57" parses to 57.
    int shortWidth = Integer.parseInt(run("CommonModule.getTextWidth \"ab\" 14 null").get(0).substring(8));
    int longWidth = Integer.parseInt(run("CommonModule.getTextWidth \"abcdefgh\" 14 null").get(0).substring(8));
    assertTrue(shortWidth > 0 && longWidth > shortWidth);
  }

  /**
   * Native graphics mode measures text with real font metrics, so font size and typeface change
   * the measured width.
   */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void textWidthFollowsFontSizeAndFamily() {
    int small = Integer.parseInt(run("CommonModule.getTextWidth \"abc\" 10 null").get(0).substring(8));
    int large = Integer.parseInt(run("CommonModule.getTextWidth \"abc\" 40 null").get(0).substring(8));
    // "iii" is made of narrow glyphs, so a monospace face, which gives every character the same
    // advance, should measure wider than the default proportional face at the same size.
    int mono = Integer.parseInt(run("CommonModule.getTextWidth \"iii\" 40 \"monospace\"").get(0).substring(8));
    int sans = Integer.parseInt(run("CommonModule.getTextWidth \"iii\" 40 null").get(0).substring(8));
    assertTrue(large > small && mono > sans);
  }

  @Test
  public void permissionStatesFollowGrants() {
    // Nothing is granted at the start, so both getters resolve false until "#grant" adds the two
    // permissions.
    assertRun("CommonModule.getLocationPermission", "resolve false");
    assertRun("CommonModule.getReadStoragePermission", "resolve false");
    run("#grant ACCESS_FINE_LOCATION READ_EXTERNAL_STORAGE");
    assertRun("CommonModule.getLocationPermission", "resolve true");
    assertRun("CommonModule.getReadStoragePermission", "resolve true");
  }

  @Test
  public void filesSizesAndUnzip() throws Exception {
    File file = folder.newFile("a.bin");
    Files.write(file.toPath(), new byte[] {1, 2, 3, 4, 5});
    // A five-byte file resolves to an object with size 5. A path that does not exist resolves null
    // rather than rejecting.
    assertRun("CommonModule.getFileSize \"" + file + "\"", "resolve {\"size\":5}");
    assertRun("CommonModule.getFileSize \"" + file + ".missing\"", "resolve null");

    File zip = folder.newFile("a.zip");
    // The entry sits under "dir/", so the unzip has to create that subfolder inside the target for
    // the read below to succeed.
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("dir/b.txt"));
      out.write("hello".getBytes());
    }
    File target = folder.newFolder("out");
    assertRun("CommonModule.unzipFile \"" + zip + "\" \"" + target + "\"", "resolve true");
    assertEquals("hello", new String(Files.readAllBytes(new File(target, "dir/b.txt").toPath())));
    // A missing archive resolves false instead of rejecting, so callers must check the boolean.
    assertRun("CommonModule.unzipFile \"" + zip + ".missing\" \"" + target + "\"", "resolve false");
  }

  @Test
  public void deviceAndSystemStates() {
    // The expected value is read from the JVM's default zone, so the test passes whatever zone the
    // machine runs in.
    assertEquals(List.of("resolve \"" + TimeZone.getDefault().getID() + "\""), run("CommonModule.getCurrentTimeZone"));
    assertRun("CommonModule.isFlavorChina", "resolve false");
    // The expected output is form-style encoding: the space becomes "+", and "/", "?" and "=" are
    // percent-encoded.
    assertRun("CommonModule.encodeUrl \"a b/c?d=e\"", "resolve \"a+b%2Fc%3Fd%3De\"");
    assertRun("CommonModule.isScreenOn", "resolve true");

    AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    // Music is reported inactive by default and turns active only after the shadow flag is set.
    assertRun("CommonModule.getMusicState", "resolve false");
    shadowOf(audio).setIsMusicActive(true);
    assertRun("CommonModule.getMusicState", "resolve true");

    PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
    // Both features are set explicitly, one on and one off, so the results do not depend on
    // Robolectric's default feature list.
    shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
    shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
    assertRun("CommonModule.hasGpsFeature", "resolve true");
    assertRun("CommonModule.hasCameraFeature", "resolve false");

    // The default shadow has an active network. Clearing the active network info makes the call
    // resolve false.
    assertRun("CommonModule.isInternetConnected", "resolve true");
    ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    shadowOf(connectivity).setActiveNetworkInfo(null);
    assertRun("CommonModule.isInternetConnected", "resolve false");

    assertRun("CommonModule.getBluetoothStatus", "resolve true");
    run("#bt off");
    assertRun("CommonModule.getBluetoothStatus", "resolve false");
  }

  @Test
  public void gpsReviewAndLoading() {
    assertRun("CommonModule.isGPSEnabled", "resolve true");
    run("#gps off");
    assertRun("CommonModule.isGPSEnabled", "resolve false");
    // The call's only expected output is an activity start for the location-source settings
    // action, with no resolve line.
    assertRun("CommonModule.openGPSSettings", "activity android.settings.LOCATION_SOURCE_SETTINGS");
    assertRun("CommonModule.callInAppReview", "resolve false");
    // Showing and dismissing the loading indicator are checked only through the dialog events the
    // harness reports.
    assertRun("CommonModule.showLoading", "dialog shown");
    assertRun("CommonModule.dismissLoading", "dialog dismissed");
  }
}

/*
 * Checks PermissionsModule through the phone harness. Each request call prints the permissions it
 * asks for and waits, and one of the harness commands "#allow", "#deny" or "#dismiss" then settles
 * its promise. The remaining tests cover a request made while another is pending, permission
 * checks, the rationale call and opening the app's settings page.
 */
package com.talnerex.modules;

import static org.junit.Assert.assertEquals;

import com.talnerex.PhoneTest;

import org.junit.Test;

import java.util.List;

public class PermissionsModuleTest extends PhoneTest {
  @Test
  public void eachRequestResolvesFromTheAnswer() {
    // Each row pairs a request method with the comma-separated permission names that its dialog is
    // expected to list.
    String[][] requests = {
        {"requestForegroundLocationPermission", "ACCESS_COARSE_LOCATION,ACCESS_FINE_LOCATION"},
        {"requestBackgroundLocationPermission", "ACCESS_BACKGROUND_LOCATION"},
        {"requestReadStoragePermission", "READ_EXTERNAL_STORAGE"},
        {"requestCameraPermission", "CAMERA"},
        {"requestRecordAudioPermission", "RECORD_AUDIO"},
        {"requestBluetoothPermission", "BLUETOOTH_CONNECT,BLUETOOTH_SCAN"},
    };
    for (String[] request : requests) {
      // A request outputs only the permissions line. It does not resolve until the answer comes,
      // so the "#allow" on the next line produces the resolve.
      assertEquals(List.of("permissions " + request[1]), run("PermissionsModule." + request[0]));
      assertRun("#allow", "resolve true");
    }
    // Both a denial and a dismissed dialog resolve false.
    run("PermissionsModule.requestCameraPermission");
    assertRun("#deny", "resolve false");
    run("PermissionsModule.requestRecordAudioPermission");
    assertRun("#dismiss", "resolve false");
  }

  @Test
  public void aRequestWhileOneIsPendingIsCancelled() {
    run("PermissionsModule.requestCameraPermission");
    // The second request resolves false at once without listing permissions, and the "#allow" that
    // follows produces no output.
    assertRun("PermissionsModule.requestRecordAudioPermission", "resolve false");
    assertEquals(List.of(), run("#allow"));
  }

  @Test
  public void checksRationaleAndSettings() {
    assertRun("PermissionsModule.checkPermission \"android.permission.CAMERA\"", "resolve false");
    run("PermissionsModule.requestCameraPermission");
    run("#deny");
    assertRun("PermissionsModule.checkPermission \"android.permission.CAMERA\"", "resolve false");
    // After a single denial the rationale call resolves false.
    assertEquals(List.of("resolve false"),
        run("PermissionsModule.shouldShowAndroidPermissionDialog \"android.permission.CAMERA\""));
    run("#grant CAMERA");
    assertRun("PermissionsModule.checkPermission \"android.permission.CAMERA\"", "resolve true");
    // The settings page is opened for the app's own package through a "package:" URI.
    assertEquals(List.of("activity android.settings.APPLICATION_DETAILS_SETTINGS package:com.talnerex"),
        run("PermissionsModule.openAppPermissionsSetting"));
  }
}

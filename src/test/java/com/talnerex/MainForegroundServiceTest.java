/*
 * Tests the foreground service and the companion service, mostly through run lines whose printed
 * output is compared with exact lists. They cover the gates before the service starts (background
 * location, Bluetooth connect, GPS) and the three ways it stops: the notification's Exit action,
 * GPS turned off, and no activity left. They also cover the headless task started when headphones
 * connect while the service runs, and that the companion service takes associations with and
 * without a MAC address.
 */
package com.talnerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.companion.AssociationInfo;
import android.companion.CompanionDeviceService;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.MacAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class MainForegroundServiceTest extends PhoneTest {
  private static final String BUDS = "AA:BB:CC:DD:EE:01";
  /**
   * What one successful start prints: the service start, then its notification with title, text
   * and the single Exit action.
   */
  private static final List<String> STARTED =
      List.of("service start MainForegroundService", "notification TalneRex | hello | Exit");
  private static final List<String> STOPPED = List.of("service stop MainForegroundService");
  @Test
  public void startRunsBehindItsGatesAndStopStopsIt() {
    // A start prints nothing until both permissions are granted and GPS is on; here it fails with
    // no permission, with one permission, and with GPS off, before succeeding.
    assertEquals(List.of(), run("MainForegroundService.start \"hello\" false"));
    run("#grant ACCESS_BACKGROUND_LOCATION");
    assertEquals(List.of(), run("MainForegroundService.start \"hello\" false"));
    run("#grant BLUETOOTH_CONNECT");
    run("#gps off");
    assertEquals(List.of(), run("MainForegroundService.start \"hello\" false"));
    run("#gps on");
    assertEquals(STARTED, run("MainForegroundService.start \"hello\" false"));
    assertTrue(MainForegroundService.isRunning());
    assertEquals(STOPPED, run("MainForegroundService.stop"));
    assertFalse(MainForegroundService.isRunning());
    // Stopping a service that is already stopped prints nothing.
    assertEquals(List.of(), run("MainForegroundService.stop"));
  }

  @Test
  public void exitActionGpsOffAndNoActivityStopTheService() {
    run("#grant ACCESS_BACKGROUND_LOCATION BLUETOOTH_CONNECT");
    run("MainForegroundService.start \"hello\" false");
    assertEquals(STOPPED, run("#tap Exit"));
    run("MainForegroundService.start \"hello\" false");
    assertEquals(STOPPED, run("#gps off"));
    run("#gps on");
    run("#close");
    // With the activity closed, this start with true as its second argument starts the service and
    // stops it again within the same run, and no notification line appears.
    assertEquals(List.of(STARTED.get(0), STOPPED.get(0)), run("MainForegroundService.start \"hello\" true"));
  }

  @Test
  public void connectedHeadphonesStartTheHeadlessTaskOnceTheChannelExists() {
    run("#grant ACCESS_BACKGROUND_LOCATION BLUETOOTH_CONNECT");
    run("#pair " + BUDS + " classic Buds");
    String event = "event BluetoothManagerA2dpConnected {\"address\":\"" + BUDS + "\",\"name\":\"Buds\"}";
    // Without the foreground service, a connection only emits the JavaScript event.
    assertEquals(List.of(event), run("#link " + BUDS + " a2dp up"));

    run("MainForegroundService.start \"hello\" false");
    run("#link " + BUDS + " a2dp down");
    // With the service running, the same connection also starts a headless service that runs
    // ConnectionHeadlessTask with the address and is stopped again before run returns.
    assertEquals(List.of(event, "service start ConnectionHeadlessJsService",
            "task ConnectionHeadlessTask {\"bdAddress\":\"" + BUDS + "\"}",
            "service stop ConnectionHeadlessJsService"),
        run("#link " + BUDS + " a2dp up"));
    // An LE Audio link reaches the same task.
    assertTrue(run("#link " + BUDS + " lea up").contains(
        "task ConnectionHeadlessTask {\"bdAddress\":\"" + BUDS + "\"}"));
  }

  @Test
  public void companionServiceTakesDevicesWithAndWithoutAddress() {
    Intent bind = new Intent(CompanionDeviceService.SERVICE_INTERFACE).setPackage("com.talnerex");
    List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(bind, 0);
    // The bind intent for the companion interface must resolve to CompanionService.
    assertEquals(CompanionService.class.getName(), found.get(0).serviceInfo.name);

    CompanionService service = Robolectric.buildService(CompanionService.class).create().get();
    AssociationInfo withAddress = new AssociationInfo.Builder(1, 0, "com.talnerex")
        .setDeviceMacAddress(MacAddress.fromString(BUDS)).build();
    AssociationInfo withoutAddress = new AssociationInfo.Builder(2, 0, "com.talnerex").setDisplayName("Buds").build();
    for (AssociationInfo info : List.of(withAddress, withoutAddress)) {
      service.onDeviceAppeared(info);
      service.onDeviceDisappeared(info);
    }
  }
}

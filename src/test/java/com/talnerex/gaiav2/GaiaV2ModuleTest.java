/*
 * Runs the GAIA v2 module through the phone line by line. It checks connection, command replies,
 * disconnection events, and the upgrade flow with its progress, confirmations and failure codes.
 * Before each test the shared data's connection fields are cleared. connect then pairs the fixed
 * headset as a classic device, calls initalize and requires a true callback. Upgrade images are
 * zero-filled files in a temporary folder, passed as quoted paths.
 */
package com.talnerex.gaiav2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnerex.PhoneTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GaiaV2ModuleTest extends PhoneTest {
  private static final String HEADSET = "00:11:22:33:44:55";
  private static final String CONNECT = "GaiaV2Module.connect \"" + HEADSET + "\"";
  private static final String IS_CONNECTED = "GaiaV2Module.isConnected \"" + HEADSET + "\"";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * JUnit runs PhoneTest.bootPhone before this method, so the fields are cleared after the phone
   * boots and before any module call.
   */
  @Before
  public void freshSharedData() {
    // The shared data is one per process; each test is a fresh start of the app.
    SharedDataJavaModule sharedData = SharedDataJavaModule.getInstance();
    sharedData.connected = false;
    sharedData.bluetoothService = null;
    sharedData.connectingDevice = null;
  }

  private void connect() {
    run("#pair " + HEADSET + " classic Buds");
    run("GaiaV2Module.initalize");
    assertTrue(run(CONNECT).contains("callback [true]"));
  }

  private String image(String name, int size) throws Exception {
    File file = folder.newFile(name);
    Files.write(file.toPath(), new byte[size]);
    // Returns the path wrapped in double quotes, the form a string argument takes on a run line.
    return "\"" + file + "\"";
  }

  @Test
  public void connectCallsBackTrueForAClassicHeadsetAndFalseForAnUnknownOne() {
    run("#pair " + HEADSET + " classic Buds");
    run("GaiaV2Module.initalize");
    assertTrue(run(CONNECT).contains("callback [true]"));
    assertEquals(Arrays.asList("resolve true"), run(IS_CONNECTED));

    run("GaiaV2Module.disconnect");
    // An address that was never paired is answered false.
    assertEquals(Arrays.asList("callback [false]"), run("GaiaV2Module.connect \"00:11:22:33:44:66\""));
  }

  @Test
  public void sendCommandReachesJavaScriptAsTheHeadsetsAnswer() {
    connect();
    // The reply's id is 513 with the 0x8000 bit added (513 + 32768 = 33281). The payload gains a
    // leading 0, and 300 arrives as 44, its low byte (300 - 256).
    assertEquals(Arrays.asList("event receiveCommand {\"commandId\":33281,\"payload\":[0,1,255,44]}"),
        run("GaiaV2Module.sendCommand 513 [1,255,300]"));
  }

  @Test
  public void disconnectAndALostLinkSendDeviceDisconnected() {
    connect();
    assertEquals(Arrays.asList("event deviceDisconnected {}"), run("GaiaV2Module.disconnect"));
    assertEquals(Arrays.asList("resolve false"), run(IS_CONNECTED));

    connect();
    assertTrue(run("#bt off").contains("event deviceDisconnected {}"));
    assertEquals(Arrays.asList("resolve false"), run(IS_CONNECTED));
  }

  @Test
  public void upgradeReportsRisingProgressAndCompletesWhenConfirmed() throws Exception {
    connect();
    List<String> out = run("GaiaV2Module.startUpgrading " + image("fw", 1000));
    // The last line is the first confirmation request, type 1; every earlier line must be a
    // progress event.
    assertEquals("event upgradeConfirmation {\"confirmationType\":1}", out.get(out.size() - 1));
    double last = 0;
    for (String line : out.subList(0, out.size() - 1)) {
      double progress = new JSONObject(line.substring("event upgradeProgress ".length())).getDouble("progress");
      // Progress must rise strictly from line to line and end at exactly 100.
      assertTrue(line, progress > last);
      last = progress;
    }
    assertEquals(100, last, 0);

    // Confirming type 1 brings a type 2 request, and confirming type 2 completes the upgrade.
    assertEquals(Arrays.asList("event upgradeConfirmation {\"confirmationType\":2}"),
        run("GaiaV2Module.sendUpdateConfirmation 1 true"));
    assertEquals(Arrays.asList("event upgradeCompleted {}"), run("GaiaV2Module.sendUpdateConfirmation 2 true"));
  }

  @Test
  public void upgradeFailsWhenUnconnectedEmptyRefusedCancelledOrLinkLostAndDropsCommandsMeanwhile() throws Exception {
    String start = "GaiaV2Module.startUpgrading " + image("fw", 300);
    // Each failure has its own code: 1 with no link, 2 for an empty image, 3 for a refused
    // confirmation, 4 for a cancel and 5 for a lost link.
    assertEquals(failed(1, "No device connected"), run(start));
    connect();
    // A path that does not exist prints nothing, unlike the empty file below.
    assertEquals(Collections.emptyList(), run("GaiaV2Module.startUpgrading \"/no/such/file\""));
    String empty = image("empty", 0);
    assertEquals(failed(2, "No upgrade image in " + empty.replace("\"", "")),
        run("GaiaV2Module.startUpgrading " + empty));

    run(start);
    // While the upgrade runs, a command gets no reply; after the cancel below, it gets its one
    // reply line again.
    assertEquals(Collections.emptyList(), run("GaiaV2Module.sendCommand 513 []"));
    assertEquals(failed(3, "Confirmation refused"), run("GaiaV2Module.sendUpdateConfirmation 1 false"));

    run(start);
    assertEquals(failed(4, "Upgrade cancelled"), run("GaiaV2Module.cancelUpgrading"));
    assertEquals(1, run("GaiaV2Module.sendCommand 513 []").size());

    run(start);
    List<String> out = run("#bt off");
    // Turning Bluetooth off mid-upgrade reports both the failure and the disconnection.
    assertTrue(out.containsAll(failed(5, "Link lost")) && out.contains("event deviceDisconnected {}"));
  }

  private static List<String> failed(int errorCode, String message) {
    return Arrays.asList("event upgradeFailed {\"errorCode\":" + errorCode + ",\"errorMessage\":\"" + message + "\"}");
  }
}

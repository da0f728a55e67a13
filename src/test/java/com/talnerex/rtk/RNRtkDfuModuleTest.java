/*
 * Checks RtkDfuModule, the over-the-air update module, against a simulated headset through the
 * phone harness. A test must call init and then connect before version reads or an update can
 * succeed. An update resolves at once and then reports its progress, the switch to the second bud,
 * and completion, abort or an error as events. Several commands can be sent in one line, separated
 * by " ; ", which lets a test start a call and interrupt it before it finishes.
 */
package com.talnerex.rtk;

import static org.junit.Assert.assertEquals;

import com.talnerex.PhoneTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class RNRtkDfuModuleTest extends PhoneTest {
  private static final String ADDRESS = "00:11:22:33:44:55";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Unlike the inherited assertRun, this helper passes the command line as the failure message and
   * compares the whole output list from phone.run.
   */
  private void assertRuns(String line, String... out) {
    assertEquals(line, Arrays.asList(out), phone.run(line));
  }

  private void connect() {
    assertRuns("RtkDfuModule.init", "callback []");
    assertRuns("RtkDfuModule.connect \"" + ADDRESS + "\"", "callback [true]");
  }

  /** startOta with an image file of the given size. */
  private String startOta(int size, String address) throws Exception {
    // The image is a zero-filled file of the requested size in the temporary folder. Its path and
    // the target address go into the JSON options, with version checking on and VPOTA mode.
    File image = folder.newFile();
    Files.write(image.toPath(), new byte[size]);
    return "RtkDfuModule.startOta {\"filePath\":\"" + image + "\",\"targetAddr\":\"" + address
        + "\",\"versionCheckEnabled\":true,\"mode\":\"VPOTA\"}";
  }

  @Test
  public void initCallsBack() {
    assertRuns("RtkDfuModule.init", "callback []");
    assertRuns("RtkDfuModule.init", "callback []");
  }

  @Test
  public void aSecondInitOrConnectIsCalledBackWithThePendingOne() {
    // Running the same call twice in one line still gives one callback for each call.
    assertRuns("RtkDfuModule.init ; RtkDfuModule.init", "callback []", "callback []");
    assertRuns("RtkDfuModule.connect \"" + ADDRESS + "\" ; RtkDfuModule.connect \"" + ADDRESS + "\"",
        "callback [true]", "callback [true]");
  }

  @Test
  public void connectsAndDisconnects() {
    assertRuns("RtkDfuModule.isConnected", "resolve false");
    connect();
    assertRuns("RtkDfuModule.isConnected", "resolve true");
    assertRuns("RtkDfuModule.disconnect");
    assertRuns("RtkDfuModule.isConnected", "resolve false");
  }

  @Test
  public void appUiVersionAndActiveBankComeFromTheHeadset() {
    // The version and bank reads are rejected, with the same message, both before init and after
    // init without a connection. They answer only once the headset is connected.
    assertRuns("RtkDfuModule.getAppUiVersion", "reject Failed to getAppUiParameterVersion");
    assertRuns("RtkDfuModule.getActiveBank", "reject Failed to getAppUiParameterVersion");
    assertRuns("RtkDfuModule.init", "callback []");
    assertRuns("RtkDfuModule.getAppUiVersion", "reject Failed to getAppUiParameterVersion");
    assertRuns("RtkDfuModule.getActiveBank", "reject Failed to getAppUiParameterVersion");
    connect();
    assertRuns("RtkDfuModule.getAppUiVersion", "resolve 7");
    assertRuns("RtkDfuModule.getActiveBank", "resolve 1");
  }

  /**
   * Each bud takes half of the progress range. For the first bud, 4096 of 10000 bytes is 20.48%
   * and is expected as 20, and 8192 bytes is 40.96% and is expected as 40.5. The second bud
   * repeats this from 50.
   */
  @Test
  public void otaSendsTheImageToBothBuds() throws Exception {
    connect();
    // The headset takes 4096 bytes a packet: 4096, 8192 and 10000 of 10000 per bud.
    assertRuns(startOta(10000, ADDRESS), "resolve null",
        "event rtkOtaProgress {\"progress\":20}",
        "event rtkOtaProgress {\"progress\":40.5}",
        "event rtkOtaProgress {\"progress\":50}",
        "event rtkOtaPreparingSecondBud null",
        "event rtkOtaProgress {\"progress\":70}",
        "event rtkOtaProgress {\"progress\":90.5}",
        "event rtkOtaProgress {\"progress\":100}",
        "event rtkOtaComplete null");
  }

  @Test
  public void otaWithoutModeOrVersionCheckRunsWithTheDefaults() throws Exception {
    connect();
    File image = folder.newFile();
    Files.write(image.toPath(), new byte[10]);
    // The options leave out the mode and version check. A 10-byte image is sent in one packet, so
    // each bud jumps straight to its half.
    assertRuns("RtkDfuModule.startOta {\"filePath\":\"" + image + "\",\"targetAddr\":\"" + ADDRESS + "\"}",
        "resolve null", "event rtkOtaProgress {\"progress\":50}", "event rtkOtaPreparingSecondBud null",
        "event rtkOtaProgress {\"progress\":100}", "event rtkOtaComplete null");
  }

  @Test
  public void abortOtaEndsInAbort() throws Exception {
    connect();
    // An abort sent right after the start resolves the start, then reports only the abort event
    // with no progress events.
    assertRuns(startOta(10000, ADDRESS) + " ; RtkDfuModule.abortOta", "resolve null", "event rtkOtaAbort null");
  }

  @Test
  public void disposeLeavesItNotConnected() {
    connect();
    // A dispose sent while a connect is pending makes that connect call back false, and the module
    // stays disconnected even after a new init.
    assertRuns("RtkDfuModule.connect \"" + ADDRESS + "\" ; RtkDfuModule.dispose", "callback [false]");
    assertRuns("RtkDfuModule.isConnected", "resolve false");
    assertRuns("RtkDfuModule.init", "callback []");
    assertRuns("RtkDfuModule.isConnected", "resolve false");
  }

  @Test
  public void failedConnectsCallBackFalse() {
    // A connect fails if it comes before init, if the address has only five octets, if a
    // disconnect follows it at once, or if Bluetooth is off.
    assertRuns("RtkDfuModule.connect \"" + ADDRESS + "\"", "callback [false]");
    assertRuns("RtkDfuModule.init", "callback []");
    assertRuns("RtkDfuModule.connect \"00:11:22:33:44\"", "callback [false]");
    assertRuns("RtkDfuModule.connect \"" + ADDRESS + "\" ; RtkDfuModule.disconnect", "callback [false]");
    phone.run("#bt off");
    assertRuns("RtkDfuModule.connect \"" + ADDRESS + "\"", "callback [false]");
  }

  @Test
  public void otaThatCannotRunIsRejectedOrReported() throws Exception {
    assertRuns("RtkDfuModule.init", "callback []");
    // The expected rejection message ends in a space. Starting an update rejects when no headset
    // is connected, or when the target address differs from the connected one.
    assertRuns(startOta(10, ADDRESS), "reject Failed to startOtaProcedure ");
    assertRuns("RtkDfuModule.connect \"" + ADDRESS + "\"", "callback [true]");
    assertRuns(startOta(10, "00:11:22:33:44:66"), "reject Failed to startOtaProcedure ");
    // An empty image and a missing file both resolve and then report error code 1 through an
    // event, not through a rejection.
    assertRuns(startOta(0, ADDRESS), "resolve null", "event rtkOtaError {\"errorCode\":1}");
    assertRuns("RtkDfuModule.startOta {\"filePath\":\"/no/such/file\",\"targetAddr\":\"" + ADDRESS
        + "\",\"versionCheckEnabled\":true,\"mode\":\"NORMAL\"}", "resolve null", "event rtkOtaError {\"errorCode\":1}");
  }
}

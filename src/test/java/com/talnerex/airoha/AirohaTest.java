/*
 * Drives the Airoha modules through the phone as the JavaScript side would, one text line per
 * call, and compares every printed line. The tests cover connection and raw command replies,
 * promises made while unlinked or busy, equalizer presets, and firmware upgrade events. Each test
 * that talks to the headset first calls connect, which links the fixed address and returns its
 * callback line. A run string may join several calls with ';', and the expected list then shows
 * how their answers interleave. The tear-down disposes the module before it finishes the phone.
 */
package com.talnerex.airoha;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnerex.PhoneTest;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

public class AirohaTest extends PhoneTest {
  /**
   * The address each connect uses; getBrEdrAddress is expected to read this same value back.
   */
  private static final String HEADSET = "00:11:22:33:44:55";
  @After
  public void tearDown() {
    // The SDK is one per process; the next test starts with it released.
    phone.run("AirohaModule.dispose");
    phone.finish();
  }

  /**
   * Returns the connect line's output, normally the single line "callback [true]", so tests can
   * either assert on it or ignore it.
   */
  private List<String> connect() {
    return run("AirohaModule.connect \"" + HEADSET + "\"");
  }

  @Test
  public void connectsAndExchangesRaceCommands() {
    run("AirohaModule.setConnectionMode 2");
    assertEquals(asList("callback [true]"), connect());
    assertEquals(asList("resolve true"), run("AirohaModule.isConnected"));
    // With sendCommand, feature 1 and command 2 come back as their own fields and the bytes
    // [3,255] as the payload, with type 91.
    assertEquals(asList("event onReceivedAirohaAtCommand {\"featureId\":1,\"commandId\":2,\"type\":91,\"payload\":[3,255]}"),
        run("AirohaModule.sendCommand 1 2 [3,255]"));
    assertEquals(asList("event onReceivedAirohaAtCommand {\"featureId\":7,\"commandId\":8,\"type\":91,\"payload\":[]}"),
        run("AirohaModule.sendAirohaCommand 0 [7,8]"));
    assertEquals(asList("event onReceivedAirohaCommand {\"raceId\":3287,\"type\":91,\"payload\":[]}"),
        run("AirohaModule.sendAirohaCommand 3287 []"));
    List<String> address = asList(
        "event onReceivedAirohaCommand {\"raceId\":3285,\"type\":91,\"payload\":[0,17,34,51,68,85]}",
        "resolve \"00:11:22:33:44:55\"");
    // The payload bytes 0,17,34,51,68,85 are 00,11,22,33,44,55 in hex, read in order, which is the
    // address the promise resolves with.
    assertEquals(address, run("AirohaModule.getBrEdrAddress"));
    // The first answer settled the promise, so a second call is answered too.
    assertEquals(address, run("AirohaModule.getBrEdrAddress"));
    // Replies too short for a feature and command id, or for an address, are not reported.
    assertEquals(Collections.emptyList(), run("AirohaModule.sendAirohaCommand 0 []"));
    // Race id 0 needs two payload bytes; [] has none and [7] only one.
    assertEquals(Collections.emptyList(), run("AirohaModule.sendAirohaCommand 0 [7]"));
    assertEquals(Collections.emptyList(), run("AirohaModule.sendAirohaCommand 3285 []"));
  }

  @Test
  public void disconnectReleasesTheLinkAndTheHeadsetsDropIsReported() {
    assertEquals(asList("callback [true]"), connect());
    // Disconnect itself prints no event; the loss shows only through isConnected.
    assertEquals(Collections.emptyList(), run("AirohaModule.disconnect"));
    assertEquals(asList("resolve false"), run("AirohaModule.isConnected"));
    assertEquals(asList("callback [true]"), connect());
    // Turning Bluetooth off with a live link reports the drop as an event with a null payload,
    // among whatever else the line prints, hence contains rather than equals.
    assertTrue(run("#bt off").contains("event onAirohaDeviceDisconnected null"));
    assertEquals(asList("resolve false"), run("AirohaModule.isConnected"));
  }

  @Test
  public void connectAnswersFalseWhenPendingDisconnectedOrTheAddressIsBad() throws Throwable {
    // Two connects on one line print false, then true: one is refused while a connect is pending,
    // and the pending one succeeds.
    assertEquals(asList("callback [false]", "callback [true]"), run("AirohaModule.connect \"" + HEADSET + "\"" + ";" + "AirohaModule.connect \"" + HEADSET + "\""));
    // Drops the link so that the next connect starts unlinked.
    run("AirohaModule.disconnect");
    // Disconnected before the link came up: false, and no late true.
    assertEquals(asList("callback [false]"), run("AirohaModule.connect \"" + HEADSET + "\"" + "; AirohaModule.dispose"));
    assertEquals(asList("resolve false"), run("AirohaModule.isConnected"));
    // An address with five octets instead of six is answered false.
    assertEquals(asList("callback [false]"), run("AirohaModule.connect \"00:11:22:33:44\""));
    // Without a link a request is refused at once, and a later one is answered once linked.
    assertEquals(asList("reject Failed to getBrEdrAddress"), run("AirohaModule.getBrEdrAddress"));
    // The same refusal comes back on repeat, so a refused request leaves nothing waiting.
    assertEquals(asList("reject Failed to getBrEdrAddress"), run("AirohaModule.getBrEdrAddress"));
    connect();
    // A request while one waits is refused.
    assertEquals(asList("reject Failed to getBrEdrAddress",
        "event onReceivedAirohaCommand {\"raceId\":3285,\"type\":91,\"payload\":[0,17,34,51,68,85]}",
        "resolve \"00:11:22:33:44:55\""), run("AirohaModule.getBrEdrAddress; AirohaModule.getBrEdrAddress"));
  }

  @Test
  public void eqPresetsAreReadRunAndChanged() {
    connect();
    assertEquals(asList("resolve true"), run("AirohaEqModule.initialize"));
    // Before any change the bank is 1, and preset 101 holds five bands from 63 to 16000 with gains
    // 3,1,0,1,3.
    assertEquals(asList("resolve 1"), run("AirohaEqModule.getEqBank"));
    assertEquals(asList("resolve {\"freq\":[63,250,1000,4000,16000],\"gains\":[3,1,0,1,3],"
        + "\"q\":[0.71,0.71,0.71,0.71,0.71],\"bandNum\":5,\"globalGain\":0}"), run("AirohaEqModule.getEqParams 101"));
    assertEquals(asList("resolve true"), run("AirohaEqModule.setEqBank 102"));
    // The trailing false is setEqParam's last argument; the values it sets are still read back
    // after a save and a new initialize.
    assertEquals(asList("resolve true"),
        run("AirohaEqModule.setEqParam 101 {\"globalGain\":-1.5,\"bandNum\":2,\"freq\":[100,200],\"gains\":[1,-2],\"q\":[1.234,2]} false"));
    assertEquals(asList("resolve true"), run("AirohaEqModule.saveEqParam 102"));
    run("AirohaEqModule.initialize");
    // Bank 102 survives initialize because saveEqParam 102 followed setEqBank 102.
    assertEquals(asList("resolve 102"), run("AirohaEqModule.getEqBank"));
    // q 1.234 is read back as 1.23, kept to two decimal places, while the other values return
    // exactly as set.
    String edited = "resolve {\"freq\":[100,200],\"gains\":[1,-2],\"q\":[1.23,2],\"bandNum\":2,\"globalGain\":-1.5}";
    assertEquals(asList(edited), run("AirohaEqModule.getEqParams 101"));
    // Saving a preset after setting it keeps the set bands and gain.
    run("AirohaEqModule.setEqParam 102 {\"globalGain\":-1.5,\"bandNum\":2,\"freq\":[100,200],\"gains\":[1,-2],\"q\":[1.234,2]} false");
    assertEquals(asList("resolve true"), run("AirohaEqModule.saveEqParam 102"));
    run("AirohaEqModule.initialize");
    assertEquals(asList(edited), run("AirohaEqModule.getEqParams 102"));
    assertEquals(asList("resolve true"), run("AirohaEqModule.dispose"));
    // A set answered after dispose settles nothing.
    assertEquals(asList("resolve true"), run("AirohaEqModule.initialize"));
    // Only one resolve is expected for the set and the dispose together.
    assertEquals(asList("resolve true"), run("AirohaEqModule.setEqParam 101 {\"bandNum\":1,\"globalGain\":0,"
        + "\"freq\":[100],\"gains\":[1],\"q\":[1]} true; AirohaEqModule.dispose"));
  }

  @Test
  public void eqRequestsTheHeadsetCannotTakeAreRejected() {
    // Before connect, initialize is rejected.
    assertEquals(asList("reject Failed to init"), run("AirohaEqModule.initialize"));
    connect();
    run("AirohaEqModule.initialize");
    String bands = "\"globalGain\":0,\"freq\":[100],\"gains\":[1],\"q\":[1]";
    // Each of these calls keeps the other fields valid and breaks one: gains null, bandNum 0, or
    // preset 7. Preset 7 is also refused by setEqBank, getEqParams and saveEqParam, while 101 and
    // 102 are accepted elsewhere.
    assertEquals(asList("reject Failed to setEqParam"),
        run("AirohaEqModule.setEqParam 101 {\"bandNum\":1,\"globalGain\":0,\"freq\":[100],\"gains\":null,\"q\":[1]} true"));
    assertEquals(asList("reject Failed to setEqParam"),
        run("AirohaEqModule.setEqParam 101 {\"bandNum\":0," + bands + "} true"));
    assertEquals(asList("reject Failed to setEqParam"),
        run("AirohaEqModule.setEqParam 7 {\"bandNum\":1," + bands + "} true"));
    assertEquals(asList("reject Failed to setEqBank"), run("AirohaEqModule.setEqBank 7"));
    assertEquals(asList("reject Failed to getEqParams"), run("AirohaEqModule.getEqParams 7"));
    assertEquals(asList("reject Failed to saveEqParam"), run("AirohaEqModule.saveEqParam 7"));
  }

  @Test
  public void upgradeSendsItsStatesAndProgressThenCommits() throws Exception {
    File image = File.createTempFile("firmware", ".bin");
    Files.write(image.toPath(), new byte[2500]);
    connect();
    // The upgrade stops at STATUS_READY_TO_UPDATE_FILESYSTEM, and only the separate commitUpgrade
    // call produces STATUS_SUCCEED.
    assertEquals(asList("event STATE {\"state\":\"STATUS_STARTED\"}",
        "event UPLOAD_PROGRESS {\"progress\":40}", "event UPLOAD_PROGRESS {\"progress\":81}",
        "event UPLOAD_PROGRESS {\"progress\":100}", "event STATE {\"state\":\"STATUS_READY_TO_UPDATE_FILESYSTEM\"}"),
        run("AirohaDfuModule.startUpgrade \"" + image + "\""));
    assertEquals(asList("event STATE {\"state\":\"STATUS_SUCCEED\"}"), run("AirohaDfuModule.commitUpgrade"));
  }

  @Test
  public void abortedOrFailedUpgradeEnds() throws Exception {
    File image = File.createTempFile("firmware", ".bin");
    Files.write(image.toPath(), new byte[100]);
    connect();
    run("AirohaDfuModule.startUpgrade \"" + image + "\"");
    // An abort after a started upgrade prints nothing, and a later commit prints nothing either,
    // so no success follows an abort.
    assertEquals(Collections.emptyList(), run("AirohaDfuModule.abortUpgrade"));
    assertEquals(Collections.emptyList(), run("AirohaDfuModule.commitUpgrade"));
    // A missing image file ends at once in STATUS_FAILED, and a commit after it stays silent.
    assertEquals(asList("event STATE {\"state\":\"STATUS_FAILED\"}"), run("AirohaDfuModule.startUpgrade \"/no/such/file\""));
    assertEquals(Collections.emptyList(), run("AirohaDfuModule.commitUpgrade"));
  }
}

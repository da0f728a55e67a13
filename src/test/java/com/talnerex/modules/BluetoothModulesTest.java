/*
 * Checks, through the phone's text lines, how adapter and profile changes become events and how
 * connected A2DP and LE audio devices are listed with their type and group partner. It also checks
 * how a name is read over GATT and how companion associations are made and queried. Devices are
 * paired with '#pair' as classic, le or dual, and brought up or down with '#link', which for lea
 * may take a group number. The device helper writes the start of a device's JSON, and each
 * assertion appends its own fields and closing brace.
 */
package com.talnerex.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import com.talnerex.PhoneTest;

import org.junit.Test;

import java.util.List;

/** BluetoothManagerModule and CompanionDeviceManagerModule, with headsets on the phone. */
public class BluetoothModulesTest extends PhoneTest {
  private static final String LEFT = "AA:BB:CC:DD:EE:01";
  private static final String RIGHT = "AA:BB:CC:DD:EE:02";
  private static final String OTHER = "AA:BB:CC:DD:EE:03";

  private static String device(String address, String name) {
    // Leaves the object open so callers add ',"type":n' or just '}'; a null name is written as
    // JSON null, as for a device never paired.
    return "{\"address\":\"" + address + "\",\"name\":" + (name == null ? "null" : "\"" + name + "\"");
  }

  @Test
  public void adapterAndLinkChangesBecomeEvents() {
    run("#grant BLUETOOTH_CONNECT");
    run("#pair " + LEFT + " dual Left");
    assertRun("#link " + LEFT + " a2dp up", "event BluetoothManagerA2dpConnected " + device(LEFT, "Left") + "}");
    assertRun("#link " + LEFT + " a2dp down", "event BluetoothManagerA2dpDisconnected " + device(LEFT, "Left") + "}");
    // A device paired as dual reports LE type 3.
    assertRun("#link " + LEFT + " lea up", "event BluetoothManagerLeaConnected " + device(LEFT, "Left") + ",\"type\":3}");
    assertRun("#link " + LEFT + " lea down", "event BluetoothManagerLeaDisconnected " + device(LEFT, "Left") + ",\"type\":3}");
    assertRun("BluetoothManagerModule.isOn", "resolve true");
    // turnOn prints nothing while the adapter is on; once it is off, turnOn opens the system's
    // enable request.
    assertRun("BluetoothManagerModule.turnOn");
    assertRun("#bt off", "event BluetoothManagerStatusChanged {}");
    assertRun("BluetoothManagerModule.isOn", "resolve false");
    assertRun("BluetoothManagerModule.turnOn", "activity android.bluetooth.adapter.action.REQUEST_ENABLE");
    assertRun("BluetoothManagerModule.openBluetoothSettings", "activity android.settings.BLUETOOTH_SETTINGS");
    run("#close");
    // After '#close', turnOn prints nothing.
    assertRun("BluetoothManagerModule.turnOn");
  }

  @Test
  public void connectedDevicesAndGroups() {
    run("#grant BLUETOOTH_CONNECT");
    run("#pair " + LEFT + " le Left");
    run("#pair " + RIGHT + " le Right");
    assertRun("BluetoothManagerModule.getA2dpConnectedDevices", "resolve []");
    run("#link " + LEFT + " a2dp up");
    assertRun("BluetoothManagerModule.getA2dpConnectedDevices", "resolve [" + device(LEFT, "Left") + "}]");
    assertRun("BluetoothManagerModule.connectA2dpDevice \"" + RIGHT + "\"", "resolve null");

    run("#link " + LEFT + " lea up 7");
    // LEFT is alone in group 7, so there is no partner and the answer is an empty string.
    assertRun("BluetoothManagerModule.getLeaSameCigAddress \"" + LEFT + "\"", "resolve \"\"");
    run("#link " + OTHER + " lea up 8");
    run("#link " + RIGHT + " lea up 7");
    // Devices are listed in link order. The le-paired ones have type 2, and the unpaired OTHER has
    // type 0 and a null name.
    assertRun("BluetoothManagerModule.getLeaConnectedDevices", "resolve [" + device(LEFT, "Left") + ",\"type\":2},"
        + device(OTHER, null) + ",\"type\":0}," + device(RIGHT, "Right") + ",\"type\":2}]");
    // RIGHT now shares group 7 with LEFT, while OTHER in group 8 is not chosen.
    assertRun("BluetoothManagerModule.getLeaSameCigAddress \"" + LEFT + "\"", "resolve \"" + RIGHT + "\"");
  }

  private static List<BluetoothGatt> gatts(String address) {
    // Lists the GATT connections the app opened to the address, as Robolectric records them.
    return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts();
  }

  @Test
  public void nameIsReadOverGatt() {
    run("#pair " + LEFT + " le Left-Bud");
    assertRun("BluetoothManagerModule.getCompleteNameFromGatt \"" + LEFT + "\"", "callback [\"Left-Bud\"]");
    assertRun("BluetoothManagerModule.getCompleteNameFromGatt \"" + LEFT + "\"", "callback [\"Left-Bud\"]");
    // Every lookup's connection is closed after its answer, the second one included.
    for (BluetoothGatt gatt : gatts(LEFT)) assertTrue(shadowOf(gatt).isClosed());
  }

  @Test
  public void failedNameLookupsAnswerAndCloseTheConnection() {
    run("#pair " + OTHER + " classic Other");
    // A classic-only device yields null, and its connection is still closed.
    assertRun("BluetoothManagerModule.getCompleteNameFromGatt \"" + OTHER + "\"", "callback [null]");
    assertTrue(shadowOf(gatts(OTHER).get(0)).isClosed());

    // Discovery fails on a headset that connected.
    assertRun("BluetoothManagerModule.getCompleteNameFromGatt \"" + RIGHT + "\"");
    // The call above printed nothing, so the test drives the connection and the failed discovery
    // by hand through the shadow.
    BluetoothGatt gatt = gatts(RIGHT).get(0);
    shadowOf(gatt).notifyConnection(RIGHT);
    shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
    assertTrue(shadowOf(gatt).isClosed());
    assertRun("BluetoothManagerModule.getCompleteNameFromGatt \"" + RIGHT + "\"");
    // The failed attempt gave no callback line; the next lookup opens a second connection rather
    // than reusing the closed one.
    assertEquals(2, gatts(RIGHT).size());
  }

  @Test
  public void companionAssociationsFollowTheSystem() {
    run("#pair " + LEFT + " classic Left");
    assertRun("CompanionDeviceManagerModule.isAssociated \"" + LEFT + "\"", "resolve false");
    assertRun("CompanionDeviceManagerModule.associate \"" + LEFT + "\"", "resolve true");
    // Associating an address that was never paired fails.
    assertRun("CompanionDeviceManagerModule.associate \"" + OTHER + "\"", "resolve false");
    assertRun("CompanionDeviceManagerModule.isAssociated \"" + LEFT + "\"", "resolve true");
    // The address match is case-sensitive: the lower-case form is not associated.
    assertRun("CompanionDeviceManagerModule.isAssociated \"" + LEFT.toLowerCase() + "\"", "resolve false");
    assertRun("CompanionDeviceManagerModule.startObserving \"" + LEFT + "\"");
    assertRun("CompanionDeviceManagerModule.stopObserving \"" + LEFT + "\"");
    assertRun("CompanionDeviceManagerModule.diassociate \"" + LEFT + "\"");
    // diassociate prints nothing, yet the association is gone afterwards.
    assertRun("CompanionDeviceManagerModule.isAssociated \"" + LEFT + "\"", "resolve false");
  }
}

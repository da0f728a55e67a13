package com.talnerex;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothLeAudio;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The phone's parts that Robolectric lacks, for Phone (named in robolectric.properties). */
public class PhoneShadows {
  /** The LE audio profile: the linked headsets and their groups. */
  @Implements(BluetoothLeAudio.class)
  public static class LeAudio {
    final Map<BluetoothDevice, Integer> devices = new LinkedHashMap<>();

    @Implementation
    protected List<BluetoothDevice> getConnectedDevices() {
      return new ArrayList<>(devices.keySet());
    }

    @Implementation
    protected int getGroupId(BluetoothDevice device) {
      return devices.getOrDefault(device, BluetoothLeAudio.GROUP_ID_INVALID);
    }

    @Implementation
    protected void close() {}
  }

  /** The Bluetooth SCO link follows the app's start and stop. */
  @Implements(AudioManager.class)
  public static class Audio extends ShadowAudioManager {
    @Implementation
    protected void startBluetoothSco() {
      setBluetoothScoOn(true);
    }

    @Implementation
    protected void stopBluetoothSco() {
      setBluetoothScoOn(false);
    }

    /** "key=value" for a parameter the phone has (set with #audio), "" for one it lacks. */
    @Implementation
    @Override
    protected String getParameters(String key) {
      String value = getParameter(key);
      return value == null ? "" : key + "=" + value;
    }
  }

  /** The geocoding service: knows the places given with #place, within half a degree. */
  @Implements(Geocoder.class)
  public static class Places {
    static final List<Address> places = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
      return true;
    }

    @Implementation
    protected void getFromLocation(
        double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) {
      if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
        listener.onError("invalid location");
        return;
      }
      List<Address> found = new ArrayList<>();
      for (Address place : places) {
        if (found.size() < maxResults && Math.abs(place.getLatitude() - latitude) <= 0.5
            && Math.abs(place.getLongitude() - longitude) <= 0.5) {
          found.add(place);
        }
      }
      listener.onGeocode(found);
    }

    static void add(double latitude, double longitude, String countryCode) {
      Address place = new Address(Locale.ROOT);
      place.setLatitude(latitude);
      place.setLongitude(longitude);
      place.setCountryCode(countryCode);
      places.add(place);
    }
  }
}

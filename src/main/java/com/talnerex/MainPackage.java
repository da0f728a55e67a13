/*
 * Builds the native modules that React Native exposes to JavaScript: one new instance of each, all
 * sharing the same React context, returned in a fresh list. Before any module is built, the
 * context is put on the SharedDataJavaModule singleton, and each call overwrites whatever an
 * earlier call stored there.
 */
package com.talnerex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.talnerex.airoha.RNAirohaDfuModule;
import com.talnerex.airoha.RNAirohaEqModule;
import com.talnerex.airoha.RNAirohaModule;
import com.talnerex.gaiav2.GaiaV2Module;
import com.talnerex.gaiav2.SharedDataJavaModule;
import com.talnerex.modules.BluetoothManagerModule;
import com.talnerex.modules.CommonModule;
import com.talnerex.modules.CompanionDeviceManagerModule;
import com.talnerex.modules.DeepLinkModule;
import com.talnerex.modules.GeocodingModule;
import com.talnerex.modules.HapticFeedbackModule;
import com.talnerex.modules.MainForegroundServiceModule;
import com.talnerex.modules.PermissionsModule;
import com.talnerex.modules.RecordingModule;
import com.talnerex.modules.SongReactModule;
import com.talnerex.modules.Sony360raModule;
import com.talnerex.modules.SoundPoolModule;
import com.talnerex.rtk.RNRtkDfuModule;
import com.talnerex.rtk.RNRtkEqModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the app's bridge modules to JavaScript. The React context goes to the shared data first,
 * since modules read it from there.
 */
public class MainPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Set as a plain field on the singleton, so the context from the latest call is the one every
    // reader sees, including modules that read it in their constructors below.
    SharedDataJavaModule.getInstance().reactContext = reactContext;

    // JavaScript looks up each module by the name it reports, not by its place in this list, and
    // those names need not match the class names.
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new MainForegroundServiceModule(reactContext));
    modules.add(new CommonModule(reactContext));
    modules.add(new DeepLinkModule(reactContext));
    modules.add(new HapticFeedbackModule(reactContext));
    modules.add(new PermissionsModule(reactContext));
    modules.add(new BluetoothManagerModule(reactContext));
    modules.add(new CompanionDeviceManagerModule(reactContext));
    modules.add(new GeocodingModule(reactContext));
    modules.add(new RecordingModule(reactContext));
    modules.add(new SongReactModule(reactContext));
    modules.add(new SoundPoolModule(reactContext));
    modules.add(new Sony360raModule(reactContext));
    modules.add(new RNAirohaModule(reactContext));
    modules.add(new RNAirohaEqModule(reactContext));
    modules.add(new RNAirohaDfuModule(reactContext));
    modules.add(new RNRtkEqModule(reactContext));
    modules.add(new RNRtkDfuModule(reactContext));
    modules.add(new GaiaV2Module(reactContext));
    return modules;
  }
}

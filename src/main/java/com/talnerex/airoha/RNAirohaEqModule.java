/*
 * Bridges equalizer presets between JavaScript and the SDK's EQ control. initialize reads all
 * presets into mEqSettingsList, and every lookup by category id scans that list, so initialize
 * must resolve before the other preset methods are called. dispose drops the list again. Each
 * device request parks its promise in mEqPromises under a fixed key and passes a listener that
 * pops that key. The listener resolves true on STATUS_SUCCESS and rejects otherwise. setEqParam
 * turns the JavaScript arrays into band records through createUiData and sends them.
 */
package com.talnerex.airoha;

import android.util.Log;

import com.airoha.sdk.AirohaSDK;
import com.airoha.sdk.api.control.AirohaDeviceListener;
import com.airoha.sdk.api.message.AirohaBaseMsg;
import com.airoha.sdk.api.message.AirohaEQPayload;
import com.airoha.sdk.api.message.AirohaEQSettings;
import com.airoha.sdk.api.utils.AirohaStatusCode;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.util.LinkedList;

public class RNAirohaEqModule extends ReactContextBaseJavaModule {
  private static final String TAG = "RNAirohaEqModule";

  /**
   * Presets read by initialize. The list is null until initialize succeeds and null again after
   * dispose.
   */
  LinkedList<AirohaEQSettings> mEqSettingsList = null;
  /**
   * Pending promises keyed by the KEY_ constants; each listener pops the key that its request
   * pushed.
   */
  private EqPromises mEqPromises = new EqPromises();

  private static final int CATEGORY_ID_EQ_OFF = 1;
  private static final int CATEGORY_ID_EQ_ON = 101;

  private static final int KEY_INIT_EQ = 1;
  private static final int KEY_SET_EQ_STATE = 2;
  private static final int KEY_SET_EQ_BANK = 3;
  private static final int KEY_SET_EQ_PARAM = 4;
  private static final int KEY_SAVE_EQ_PARAM = 5;

  public RNAirohaEqModule(ReactApplicationContext reactContext) {
  }

  @Override
  public String getName() {
    return "AirohaEqModule";
  }

  /**
   * Returns the list position, not the category id, of the first preset whose status is 1, or -1
   * if there is none.
   */
  private int getRunningEqIndex() {
    for (int i = 0; i < mEqSettingsList.size(); i++) {
      if (mEqSettingsList.get(i).getStatus() == 1) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Linear scan that converts a category id, the way JavaScript addresses presets, into a list
   * position. It gives the first match, or -1 if no preset has that id.
   */
  private int findEqIndexByCategoryId(int categoryId) {
    for (int i = 0; i < mEqSettingsList.size(); i++) {
      if (mEqSettingsList.get(i).getCategoryId() == categoryId) {
        return i;
      }
    }
    return -1;
  }

  @ReactMethod
  public void addListener(String eventName) {
    // Intentionally empty
  }

  @ReactMethod
  public void removeListeners(Integer count) {
    // Intentionally empty
  }

  @ReactMethod
  public void initialize(Promise promise) {
    Log.d(TAG, "promise " + promise);
    mEqPromises.push(KEY_INIT_EQ, promise);
    // The promise is pushed before the request so that onRead finds it whenever the result
    // arrives.
    AirohaSDK.getInst().getAirohaEQControl().getAllEQSettings(new getAllEqSettingsListener());
  }

  @ReactMethod
  public void dispose(Promise promise) {
    // Drops pending promises without resolving or rejecting them.
    mEqPromises.clear();
    mEqSettingsList = null;
    promise.resolve(true);
  }

  @ReactMethod
  public void getEqBank(Promise promise) {
    int running_index = getRunningEqIndex();

    // Resolves with the running preset's category id, as setEqBank and getEqParams take, or -1.
    promise.resolve(running_index < 0 ? -1 : mEqSettingsList.get(running_index).getCategoryId());
  }

  @ReactMethod
  public void setEqBank(int bankIndex, Promise promise) {
    // bankIndex is a category id. An unknown id rejects at once and sends nothing to the device.
    int setBankIndex = findEqIndexByCategoryId(bankIndex);
    if (setBankIndex < 0) {
      promise.reject(new Exception("Failed to setEqBank"));
      return;
    }
    mEqPromises.push(KEY_SET_EQ_BANK, promise);

    AirohaEQSettings eqSettings = mEqSettingsList.get(setBankIndex);
    // Resends the preset's cached payload under its own category id with the flag set to true.
    AirohaSDK.getInst().getAirohaEQControl()
      .setEQSetting(eqSettings.getCategoryId(), eqSettings.getEqPayload(), true, new SetEqBankListener());
  }

  @ReactMethod
  public void getEqParams(int categoryId, Promise promise) {
    int current_index = findEqIndexByCategoryId(categoryId);
    if (current_index < 0) {
      promise.reject(new Exception("Failed to getEqParams"));
      return;
    }
    LinkedList<AirohaEQPayload.EQIDParam> params = mEqSettingsList.get(current_index)
      .getEqPayload().getIirParams();

    float[] gains = new float[params.size()];
    float[] freq = new float[params.size()];
    double[] q = new double[params.size()];

    for (int i = 0; i < params.size(); i++) {
      freq[i] = params.get(i).getFrequency();
      gains[i] = params.get(i).getGainValue();
      // Q is rounded to two decimals. For example 0.7071 becomes round(70.71) = 71, then 71 /
      // 100.0 = 0.71.
      q[i] = Math.round((params.get(i).getQValue()) * 100.0f) / 100.0;
    }

    WritableMap resultData = Arguments.createMap();
    resultData.putArray("freq", Arguments.fromArray(freq));
    resultData.putArray("gains", Arguments.fromArray(gains));
    resultData.putArray("q", Arguments.fromArray(q));
    resultData.putInt("bandNum", params.size());
    // Only the left gain is reported; setEqParam writes the same value to both channels.
    resultData.putDouble("globalGain", mEqSettingsList.get(current_index).getEqPayload().getLeftGain());
    promise.resolve(resultData);
  }

  @ReactMethod
  public void setEqParam(int presetIndex, ReadableMap data, boolean isCurrent, Promise promise) {
    AirohaEQPayload eqPayload = new AirohaEQPayload();
    // eqIndex is a list position used for setIndex and the cache update. For an unknown category
    // id it is -1, and the payload is still sent with index -1.
    int eqIndex = findEqIndexByCategoryId(presetIndex);
    float globalGain = (float) data.getDouble("globalGain");
    LinkedList<AirohaEQPayload.EQIDParam> listFreq = createUiData(data);

    // The list is empty when an array converts to null or bandNum is 0. In that case the call
    // rejects before any promise is pushed.
    if (listFreq.isEmpty()) {
      promise.reject(new Exception("Failed to setEqParam"));
    } else {
      mEqPromises.push(KEY_SET_EQ_PARAM, promise);

      int sampleRates[] = {44100, 48000};
      eqPayload.setAllSampleRates(sampleRates);
      eqPayload.setBandCount(listFreq.size());
      eqPayload.setIirParams(listFreq);
      eqPayload.setIndex(eqIndex);

      eqPayload.setRightGain(globalGain);
      eqPayload.setLeftGain(globalGain);

      // The cached preset takes the new bands and gain, so saveEqParam and getEqParams send and
      // show them.
      if (eqIndex >= 0) {
        AirohaEQPayload cached = mEqSettingsList.get(eqIndex).getEqPayload();
        cached.setIirParams(listFreq);
        cached.setRightGain(globalGain);
        cached.setLeftGain(globalGain);
      }

      // The SDK receives the category id, not eqIndex, and isCurrent is passed through as the
      // flag.
      AirohaSDK.getInst().getAirohaEQControl()
        .setEQSetting(presetIndex, eqPayload, isCurrent, new SetEqParamListener());
    }
  }

  /**
   * Re-sends the bands and right gain cached in mEqSettingsList with the flag set to true. That
   * list is filled by initialize and takes setEqParam's bands and gain.
   */
  @ReactMethod
  public void saveEqParam(int presetIndex, Promise promise) {
    int eqIndex = findEqIndexByCategoryId(presetIndex);
    if (eqIndex < 0) {
      promise.reject(new Exception("Failed to saveEqParam"));
      return;
    }
    LinkedList<AirohaEQPayload.EQIDParam> listFreq = mEqSettingsList.get(eqIndex)
      .getEqPayload().
        getIirParams();

    AirohaEQPayload eqPayload = new AirohaEQPayload();
    // The right gain is read and then written to both channels, which matches setEqParam setting
    // them equal.
    float currentGain = mEqSettingsList.get(eqIndex).getEqPayload().getRightGain();
    int sampleRate[] = {44100, 48000};
    eqPayload.setAllSampleRates(sampleRate);
    eqPayload.setBandCount(listFreq.size());
    eqPayload.setIirParams(listFreq);
    // As in setEqParam, setIndex takes the list position while setEQSetting takes the category id.
    eqPayload.setIndex(eqIndex);

    eqPayload.setRightGain(currentGain);
    eqPayload.setLeftGain(currentGain);

    mEqPromises.push(KEY_SAVE_EQ_PARAM, promise);
    AirohaSDK.getInst().getAirohaEQControl()
      .setEQSetting(presetIndex, eqPayload, true, new SaveEqParamListener());
  }

  /**
   * Builds bandNum band records from the parallel arrays gains, freq and q, each with band type 2.
   * bandNum sets the count, so it must not exceed any array's length or indexing throws. For
   * example, bandNum 2 with freq [100, 1000] gives two bands at 100 and 1000. The list is empty if
   * any array converts to null.
   */
  private LinkedList<AirohaEQPayload.EQIDParam> createUiData(ReadableMap data) {
    LinkedList<AirohaEQPayload.EQIDParam> eqIDParamList = new LinkedList<AirohaEQPayload.EQIDParam>();

    float[] gains = Utils.readableArrayToFloatArray(data.getArray("gains"));
    float[] freq = Utils.readableArrayToFloatArray(data.getArray("freq"));
    float[] q = Utils.readableArrayToFloatArray(data.getArray("q"));

    if (gains != null && freq != null && q != null) {
      int bandNum = data.getInt("bandNum");
      for (int i = 0; i < bandNum; i++) {
        AirohaEQPayload.EQIDParam eqIDParam = new AirohaEQPayload.EQIDParam();
        eqIDParam.setBandType(2);
        eqIDParam.setFrequency(freq[i]);
        eqIDParam.setGainValue(gains[i]);
        eqIDParam.setQValue(q[i]);

        eqIDParamList.add(eqIDParam);
      }
    }

    return eqIDParamList;
  }

  /**
   * Settles initialize from onRead and ignores onChanged.
   */
  class getAllEqSettingsListener implements AirohaDeviceListener {
    @Override
    public void onChanged(AirohaStatusCode airohaStatusCode, AirohaBaseMsg airohaBaseMsg) {

    }

    @Override
    public void onRead(AirohaStatusCode airohaStatusCode, AirohaBaseMsg airohaBaseMsg) {
      // With no promise waiting, the read result is discarded and mEqSettingsList is left as it
      // was.
      Promise promise = mEqPromises.pop(KEY_INIT_EQ);
      if (promise == null) {
        return;
      }
      if (airohaStatusCode == AirohaStatusCode.STATUS_SUCCESS) {
        // Unchecked cast: any message content that is not a LinkedList throws ClassCastException
        // here.
        mEqSettingsList = (LinkedList<AirohaEQSettings>) airohaBaseMsg.getMsgContent();
        promise.resolve(true);
      } else {
        promise.reject(new Exception("Failed to init"));
      }
    }
  }

  /**
   * Set, save, state and bank requests are settled from onChanged; their onRead is ignored. If
   * dispose already cleared the slot, onChanged returns.
   */
  class SetEqParamListener implements AirohaDeviceListener {
    @Override
    public void onChanged(AirohaStatusCode airohaStatusCode, AirohaBaseMsg airohaBaseMsg) {
      Promise promise = mEqPromises.pop(KEY_SET_EQ_PARAM);
      if (promise == null) {
        return;
      }
      if (airohaStatusCode == AirohaStatusCode.STATUS_SUCCESS) {
        promise.resolve(true);
      } else {
        promise.reject(new Exception("Failed to setEqParam"));
      }
    }

    @Override
    public void onRead(AirohaStatusCode airohaStatusCode, AirohaBaseMsg airohaBaseMsg) {
    }
  }

  class SaveEqParamListener implements AirohaDeviceListener {
    @Override
    public void onChanged(AirohaStatusCode airohaStatusCode, AirohaBaseMsg airohaBaseMsg) {
      // Pops only the save key, so concurrent set and save requests settle their own promises.
      Promise promise = mEqPromises.pop(KEY_SAVE_EQ_PARAM);
      if (promise == null) {
        return;
      }
      if (airohaStatusCode == AirohaStatusCode.STATUS_SUCCESS) {
        promise.resolve(true);
      } else {
        // The rejection carries a fixed message; the status code is not passed to JavaScript.
        promise.reject(new Exception("Failed to saveEqParam"));
      }
    }

    @Override
    public void onRead(AirohaStatusCode airohaStatusCode, AirohaBaseMsg airohaBaseMsg) {

    }
  }

  class SetEqStateListener implements AirohaDeviceListener {
    @Override
    public void onChanged(AirohaStatusCode airohaStatusCode, AirohaBaseMsg airohaBaseMsg) {
      Promise promise = mEqPromises.pop(KEY_SET_EQ_STATE);
      if (promise == null) {
        return;
      }
      if (airohaStatusCode == AirohaStatusCode.STATUS_SUCCESS) {
        promise.resolve(true);
      } else {
        promise.reject(new Exception("Failed to setEqState"));
      }
    }

    @Override
    public void onRead(AirohaStatusCode airohaStatusCode, AirohaBaseMsg airohaBaseMsg) {
    }
  }

  class SetEqBankListener implements AirohaDeviceListener {
    @Override
    public void onChanged(AirohaStatusCode airohaStatusCode, AirohaBaseMsg airohaBaseMsg) {
      // Pops the bank key that setEqBank pushed before its request.
      Promise promise = mEqPromises.pop(KEY_SET_EQ_BANK);
      if (promise == null) {
        return;
      }
      if (airohaStatusCode == AirohaStatusCode.STATUS_SUCCESS) {
        promise.resolve(true);
      } else {
        promise.reject(new Exception("Failed to setEqBank"));
      }
    }

    @Override
    public void onRead(AirohaStatusCode airohaStatusCode, AirohaBaseMsg airohaBaseMsg) {
    }
  }
}

/*
 * Bridges React Native JavaScript calls to an equalizer model client on a connected audio device.
 * Each command method registers its promise under a command key and then sends a request. If the
 * send fails, rejectIfError rejects the promise at once; otherwise the device's later reply
 * arrives in mCallback, which takes the promise under the same key and resolves or rejects it.
 * init must run before the command methods, because it initializes and registers the client they
 * use. getEqParams caches the fetched parameters per bank index in mEqData, and the two
 * set-parameter methods edit that cache and send it back to the device.
 */
package com.talnerex.rtk;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.realsil.sdk.bbpro.BeeProManager;
import com.realsil.sdk.bbpro.core.BeeError;
import com.realsil.sdk.bbpro.equalizer.AudioEq;
import com.realsil.sdk.bbpro.equalizer.EqEntryIndex;
import com.realsil.sdk.bbpro.equalizer.EqIndex;
import com.realsil.sdk.bbpro.equalizer.EqInfo;
import com.realsil.sdk.bbpro.equalizer.EqModelCallback;
import com.realsil.sdk.bbpro.equalizer.EqModelClient;
import com.realsil.sdk.bbpro.equalizer.EqParameterInfo;
import com.realsil.sdk.bbpro.equalizer.EqWrapper;
import com.realsil.sdk.bbpro.equalizer.GetEqEntryIndexReq;
import com.realsil.sdk.bbpro.equalizer.GetEqIndexParameterReq;
import com.realsil.sdk.bbpro.equalizer.SetEqEntryIndexReq;
import com.realsil.sdk.bbpro.equalizer.SetEqIndexParameterReq;

import java.util.HashMap;
import java.util.List;

public class RNRtkEqModule extends ReactContextBaseJavaModule {
  private static final String TAG = "RNRtkModule";
  /**
   * Keys under which pending promises are stored; a request method and the callback that answers
   * it use the same key, so a reply is matched to the promise of its command kind.
   */
  private static final int KEY_GET_EQ_STATE = 0xEE01;
  private static final int KEY_GET_EQ_INDEX = 0xEE04;
  private static final int KEY_GET_EQ_PARAMETER = 0xEE06;
  private static final int KEY_SET_EQ_INDEX = 0xEE05;
  private static final int KEY_SET_EQ_PARAMETER = 0xEE07;

  private final Context mContext;
  /**
   * Pending promises keyed by command: the request methods fill it, and the callbacks,
   * rejectIfError, removeCommandQueueIfTimeoutAndroid and dispose take entries out of it.
   */
  private CommandPromises mCommandPromises;

  private BeeProManager mManager;
  /**
   * Last parameters read from the device for each bank index; the parameter report creates it
   * lazily, and setEqParams and setEqParam reject until the bank they target has been read.
   */
  private HashMap<Integer, AudioEq> mEqData;

  public RNRtkEqModule(ReactApplicationContext reactContext) {
    super();
    mContext = reactContext;
    mCommandPromises = new CommandPromises();
  }

  @Override
  public String getName() {
    return "RtkEqModule";
  }

  @ReactMethod
  void init(final Callback callback) {
    // Repeated init calls return at once, so the callback and model are registered a single time
    // until dispose sets mManager back to null.
    if (mManager != null) {
      callback.invoke();
      return;
    }
    Utils.logDebug(TAG, "init RNRtkEqModule");
    mManager = BeeProManager.getInstance(mContext);
    EqModelClient.initialize(mContext);
    EqModelClient.getInstance().registerCallback(mCallback);
    mManager.registerModel(EqModelClient.getInstance());

    callback.invoke();
  }

  @ReactMethod
  void dispose() {
    if (mManager == null) {
      return;
    }

    // The callback is unregistered before the pending promises are cleared, and clearing mManager
    // lets a later init register everything again.
    EqModelClient.getInstance().unregisterCallback(mCallback);
    mCommandPromises.clear();
    mEqData = null;
    mManager = null;
  }

  @ReactMethod
  public void removeCommandQueueIfTimeoutAndroid(Double timeout){
    Utils.logDebug(TAG, "removeCommandQueueIfTimeout");
    try {
      // The timeout arrives from JavaScript as a Double and is truncated to a long, so 1500.9
      // becomes 1500; runtime errors from the queue are printed and not passed back to the caller.
      mCommandPromises.removeIfTimeout(timeout.longValue());
    } catch(RuntimeException err) {
      err.printStackTrace();
    }
  }

  /**
  * Rejects the promise and cleans up the queue if an error is encountered.
  *
  * @return Whether there was an error
  */
  private boolean rejectIfError(BeeError error, int key) {
    // A zero code means the request went out and its reply will settle the promise later; a
    // nonzero code pops the promise pushed under this key and rejects it with the error's message,
    // for example the BeeError(1) from applyAudioEq.
    if (error.code != 0) {
      Promise promise = mCommandPromises.pop(CommandType.EQ, key);
      if (promise != null) {
        promise.reject(new Exception(error.message));
      }

      return true;
    }
    return false;
  }

  private final EqModelCallback mCallback = new EqModelCallback() {
    @Override
    public void onClearAudioEqResponse(byte status) {
      super.onClearAudioEqResponse(status);
    }

    @Override
    public void onSetAudioEqIndexResponse(byte status, int bank) {
      super.onSetAudioEqIndexResponse(status, bank);

      // Answers setEqBank; if no promise is waiting, for example because it was already rejected
      // or removed on timeout, the reply does nothing.
      Promise promise = mCommandPromises.popEq(KEY_SET_EQ_INDEX);
      if (promise == null) {
        return;
      }

      if (status != 0) {
        promise.reject(new Exception("Failed to setEqBank"));
        return;
      }

      promise.resolve(null);
    }

    @Override
    public void onAudioEqIndexReport(byte status, int index, final int count) {
      super.onAudioEqIndexReport(status, index, count);
    }

    @Override
    public void onAudioEqEntryIndexReport(byte status, EqEntryIndex bean) {
      super.onAudioEqEntryIndexReport(status, bean);

      // Answers getEqBank and resolves with the bank number carried in the entry-index report.
      Promise promise = mCommandPromises.popEq(KEY_GET_EQ_INDEX);
      if (promise == null) {
        return;
      }

      if (status == 0)
        promise.resolve(bean.getIndex());
      else
        promise.reject(new Exception("Failed to getEqBank"));
    }

    @Override
    public void onAudioEqBasicInfoReport(byte status, int eqMode, EqInfo eqInfo) {
      super.onAudioEqBasicInfoReport(status, eqMode, eqInfo);
      Utils.logDebug(TAG, "onAudioEqBasicInfoReport: status=" + status + ", state=" + eqInfo.normalModeEqEnabled);

      // This basic info report and the state report below both settle the promise under
      // KEY_GET_EQ_STATE, whichever pops it first; the flag is mapped to 1 or 0 so JavaScript gets
      // the same numeric form as from the state report.
      Promise promise = mCommandPromises.popEq(KEY_GET_EQ_STATE);
      if (promise == null) {
        return;
      }

      if (status == 0)
        promise.resolve(eqInfo.normalModeEqEnabled ? 1 : 0);
      else
        promise.reject(new Exception("Failed to getEqState"));
    }

    @Override
    public void onAudioEqStateReport(byte status, byte eqState) {
      super.onAudioEqStateReport(status, eqState);
      Utils.logDebug(TAG, "onAudioEqStateReport: status=" + status + ", state=" + eqState);

      // getEqState, enableEq and disableEq all queue under this key, so this report settles both
      // state queries and state changes, resolving with the state byte widened to int.
      Promise promise = mCommandPromises.popEq(KEY_GET_EQ_STATE);
      if (promise == null) {
        return;
      }

      if (status == 0)
        promise.resolve((int)eqState);
      else
        promise.reject(new Exception("Failed to getEqState"));
    }

    @Override
    public void onAudioEqEntryNumberReport(byte status, int index, int number) {
      super.onAudioEqEntryNumberReport(status, index, number);
    }

    @Override
    public void onAudioEqIndexParamsReport(byte status, EqIndex bean) {
      super.onAudioEqIndexParamsReport(status, bean);

      Promise promise = mCommandPromises.popEq(KEY_GET_EQ_PARAMETER);
      if (promise == null) {
        return;
      }

      if (status != 0) {
        promise.reject(new Exception("Failed to getEqParams"));
        return;
      }

      if (bean == null) {
        Utils.logDebug(TAG, "onAudioEqIndexParamsReport: eqIndex is null");
        promise.reject(new Exception("Failed to getEqParams"));
        return;
      }

      // Builds the JavaScript result from the device's EQ (gains, freq and q arrays plus bandNum
      // and globalGain) and caches the same AudioEq under the bank index from the report, so later
      // set calls can start from it.
      AudioEq eqData = bean.audioEq;
      WritableMap map = Arguments.createMap();
      map.putArray("gains", Arguments.fromArray(eqData.getGains()));
      map.putArray("freq", Arguments.fromArray(eqData.getFreq()));
      map.putArray("q", Arguments.fromArray(eqData.getQ()));
      map.putInt("bandNum", eqData.getStateNum());
      map.putDouble("globalGain", eqData.getGlobalGain());

      if (mEqData == null) {
        mEqData = new HashMap<>();
      }
      mEqData.put(bean.index, eqData);

      promise.resolve(map);
    }

    @Override
    public void onSetAudioEqIndexParamsResponse(byte status, int index, int subIndex, int state) {
      super.onSetAudioEqIndexParamsResponse(status, index, subIndex, state);

      // Answers both setEqParams and setEqParam, which queue under the same key.
      Promise promise = mCommandPromises.popEq(KEY_SET_EQ_PARAMETER);
      if (promise == null) {
        return;
      }

      if (status != 0) {
        promise.reject(new Exception("Failed to setEqParams"));
        return;
      }

      promise.resolve(null);
    }
  };

  @ReactMethod
  public void getEqState(Promise promise) {
    mCommandPromises.pushEq(KEY_GET_EQ_STATE, promise);
    BeeError error = EqModelClient.getInstance().queryEqState();
    rejectIfError(error, KEY_GET_EQ_STATE);
  }

  @ReactMethod
  public void setEqState(int value, Promise promise) {
    // Zero disables the equalizer; any other value, such as 1 or -1, enables it.
    if (value == 0) {
      disableEq(promise);
    } else {
      enableEq(promise);
    }
  }

  private void enableEq(Promise promise) {
    mCommandPromises.pushEq(KEY_GET_EQ_STATE, promise);
    BeeError error = EqModelClient.getInstance().enableEq();
    rejectIfError(error, KEY_GET_EQ_STATE);
  }

  private void disableEq(Promise promise) {
    mCommandPromises.pushEq(KEY_GET_EQ_STATE, promise);
    BeeError error = EqModelClient.getInstance().disableEq();
    rejectIfError(error, KEY_GET_EQ_STATE);
  }

  @ReactMethod
  public void getEqBank(Promise promise) {
    mCommandPromises.pushEq(KEY_GET_EQ_INDEX, promise);

    GetEqEntryIndexReq.Builder builder = new GetEqEntryIndexReq.Builder(0, 0);
    GetEqEntryIndexReq req = builder.build();
    BeeError error = EqModelClient.getInstance().getEqEntryIndex(req);
    rejectIfError(error, KEY_GET_EQ_INDEX);
  }

  @ReactMethod
  public void setEqBank(int value, Promise promise) {
    mCommandPromises.pushEq(KEY_SET_EQ_INDEX, promise);

    // Only the low byte of the bank is sent: 257 & 0xFF gives 1.
    SetEqEntryIndexReq.Builder builder = new SetEqEntryIndexReq.Builder(0, 0, value & 0xFF);
    SetEqEntryIndexReq req = builder.build();
    BeeError error = EqModelClient.getInstance().setEqEntryIndex(req);
    rejectIfError(error, KEY_SET_EQ_INDEX);
  }

  @ReactMethod
  public void getEqParams(int value, Promise promise) {
    mCommandPromises.pushEq(KEY_GET_EQ_PARAMETER, promise);

    // The bank is cut to one byte, so 300 becomes 44; the reply caches the parameters under the
    // index the device reports.
    GetEqIndexParameterReq.Builder builder = new GetEqIndexParameterReq.Builder(0, 0, (byte)(value & 0xFF));
    GetEqIndexParameterReq req = builder.build();
    BeeError error = EqModelClient.getInstance().getEqIndexParameter(req);
    rejectIfError(error, KEY_GET_EQ_PARAMETER);
  }

  private BeeError applyAudioEq(int bankNumber, AudioEq audioEq) {

    // calculateEqWrapper turns the EQ into wrappers that each hold raw data and a sample rate;
    // each of the first two is sent to the same bank with the same parsed parameter info.
    List<EqWrapper> wrappers = EqModelClient.getInstance().calculateEqWrapper(audioEq);
    BeeError error = null;
    // Needs the two wrappers and sends both. Fewer wrappers, or none, yields BeeError(1). The first
    // nonzero error stops the loop.
    if (wrappers != null && wrappers.size() >= 2) {

      for (int index = 0; index < 2; index++) {
        byte[] eqRaw = wrappers.get(index).eqData;
        byte sampleRate = wrappers.get(index).sampleRate;
        Utils.logDebug(TAG, "sampleRate: " + sampleRate);

        SetEqIndexParameterReq.Builder setIndexBuilder = new SetEqIndexParameterReq.Builder(0, bankNumber, sampleRate);
        setIndexBuilder.mode(0x00).eqData(eqRaw).parameterInfo(EqParameterInfo.parse(audioEq));
        SetEqIndexParameterReq cmd = setIndexBuilder.build();
        error = EqModelClient.getInstance().setEqIndexParameter(cmd);

        if (error.code != 0) {
          return error;
        }
      }

      return new BeeError(0);
    }
    return new BeeError(1);
  }

  @ReactMethod
  public void setEqParams(int index, ReadableMap params, Promise promise) {
    // gains and freq are required and must hold only numbers, because the converter returns null
    // for any entry that is not a number; q and globalGain are optional and, when absent, the
    // cached values stay.
    final double[] gains = Utils.readbleArrayToDoubleArray(params.getArray("gains"));
    final double[] freq = Utils.readbleArrayToDoubleArray(params.getArray("freq"));
    final double[] q = params.hasKey("q") ? Utils.readbleArrayToDoubleArray(params.getArray("q")) : null;
    final Double globalGain = params.hasKey("globalGain") ? params.getDouble("globalGain") : null;
    final Integer bandNum = params.getInt("bandNum");

    if (gains == null || freq == null || bandNum == null) {
      promise.reject(new Error("setEqParams: invalid arguments"));
      return;
    }

    // The bank must already have been fetched by getEqParams, because the edits are written into
    // that cached AudioEq object before it is sent.
    if (mEqData == null || mEqData.get(index) == null) {
      promise.reject(new Error("setEqParams: invalid state"));
      return;
    }

    AudioEq eq = mEqData.get(index);
    if (eq == null) {
      promise.reject(new Error("setEqParams: invalid state"));
      return;
    }

    eq.setGains(gains);
    eq.setFreq(freq);
    eq.setStateNum(bandNum);
    if (q != null) {
      eq.setQ(q);
    }
    if (globalGain != null) {
      eq.setGlobalGain(globalGain);
    }

    // The promise is pushed before sending so the reply callback can find it; if the send fails,
    // rejectIfError pops and rejects it at once.
    mCommandPromises.pushEq(KEY_SET_EQ_PARAMETER, promise);
    BeeError error = applyAudioEq(index, eq);
    rejectIfError(error, KEY_SET_EQ_PARAMETER);
  }

  @ReactMethod
  public void setEqParam(int index, int paramIndex, double gain, double freq, double q, Promise promise) {
    if (mEqData == null || mEqData.get(index) == null) {
      promise.reject(new Error("setEqParams: invalid state"));
      return;
    }

    AudioEq audio = mEqData.get(index);
    // paramIndex must be below the cached band count, so with 10 bands the values 0 to 9 pass; the
    // new values are written into the arrays returned by the AudioEq getters before audio is sent
    // through applyAudioEq.
    if (audio == null || paramIndex >= audio.getStateNum()) {
      promise.reject(new Error("setEqGain: invalid arguments"));
      return;
    }

    double[] gains = audio.getGains();
    double[] freqs = audio.getFreq();
    double[] qs = audio.getQ();

    gains[paramIndex] = gain;
    freqs[paramIndex] = freq;
    qs[paramIndex] = q;

    mCommandPromises.pushEq(KEY_SET_EQ_PARAMETER, promise);
    BeeError error = applyAudioEq(index, audio);
    rejectIfError(error, KEY_SET_EQ_PARAMETER);
  }
}

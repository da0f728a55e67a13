// Stand-in for the Realtek SDK (not served by any registry): only the members this project calls.
package com.realsil.sdk.bbpro.equalizer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.realsil.sdk.bbpro.Headset;
import com.realsil.sdk.bbpro.core.BeeError;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Sends EQ requests to the headset. A request that cannot be sent returns a non-zero BeeError;
 * the headset's answer reaches the registered callbacks later, on the main looper.
 */
public class EqModelClient {
    private static final long ANSWER_DELAY_MS = 20;
    private static EqModelClient instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EqModelCallback> callbacks = new CopyOnWriteArrayList<>();
    private Headset headset;

    private EqModelClient(Context context) {
        this.context = context;
    }

    /** One client per running application. */
    public static void initialize(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new EqModelClient(app);
        }
    }

    public static EqModelClient getInstance() {
        return instance;
    }

    /** Called by the manager the client is registered with. */
    public void attach(Headset headset) {
        this.headset = headset;
    }

    public void registerCallback(EqModelCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(EqModelCallback callback) {
        callbacks.remove(callback);
    }

    public BeeError queryEqState() {
        return send(h -> report(cb -> cb.onAudioEqStateReport(Headset.STATUS_OK, h.eqState)));
    }

    public BeeError enableEq() {
        return send(h -> {
            h.eqState = 1;
            report(cb -> cb.onAudioEqStateReport(Headset.STATUS_OK, h.eqState));
        });
    }

    public BeeError disableEq() {
        return send(h -> {
            h.eqState = 0;
            report(cb -> cb.onAudioEqStateReport(Headset.STATUS_OK, h.eqState));
        });
    }

    public BeeError getEqEntryIndex(GetEqEntryIndexReq req) {
        return send(h -> report(cb -> cb.onAudioEqEntryIndexReport(Headset.STATUS_OK, new EqEntryIndex(h.bank))));
    }

    public BeeError setEqEntryIndex(SetEqEntryIndexReq req) {
        return send(h -> {
            byte status = h.selectBank(req.index);
            report(cb -> cb.onSetAudioEqIndexResponse(status, h.bank));
        });
    }

    /** The headset does not answer for an index it keeps no EQ at. */
    public BeeError getEqIndexParameter(GetEqIndexParameterReq req) {
        int index = req.index & 0xFF;
        return send(h -> {
            AudioEq eq = h.eq(index);
            if (eq != null) {
                report(cb -> cb.onAudioEqIndexParamsReport(Headset.STATUS_OK, new EqIndex(index, eq)));
            }
        });
    }

    public BeeError setEqIndexParameter(SetEqIndexParameterReq req) {
        return send(h -> {
            byte status = h.storeEq(req.index, req.sampleRate, req.eqData, req.parameterInfo.audioEq);
            report(cb -> cb.onSetAudioEqIndexParamsResponse(status, req.index, req.sampleRate, req.mode));
        });
    }

    /**
     * Works the EQ out for each sample rate the headset takes: the band count, the global gain as a
     * linear factor, then per band the peaking filter's b0 b1 b2 a1 a2 (divided by a0), each a
     * signed Q8.23 int. Null when no headset is linked or the arrays are shorter than the band count.
     */
    public List<EqWrapper> calculateEqWrapper(AudioEq eq) {
        int bands = eq.getStateNum();
        if (headset == null || bands < 0 || bands > eq.getGains().length || bands > eq.getFreq().length
                || bands > eq.getQ().length) {
            return null;
        }
        List<EqWrapper> wrappers = new ArrayList<>();
        for (int rate = 0; rate < Headset.SAMPLE_RATES.length; rate++) {
            ByteBuffer data = ByteBuffer.allocate(5 + 20 * bands);
            data.put((byte) bands).putInt(fixed(Math.pow(10, eq.getGlobalGain() / 20)));
            for (int i = 0; i < bands; i++) {
                double a = Math.pow(10, eq.getGains()[i] / 40);
                double w0 = 2 * Math.PI * eq.getFreq()[i] / Headset.SAMPLE_RATES[rate];
                double alpha = Math.sin(w0) / (2 * eq.getQ()[i]);
                double a0 = 1 + alpha / a;
                data.putInt(fixed((1 + alpha * a) / a0)).putInt(fixed(-2 * Math.cos(w0) / a0))
                        .putInt(fixed((1 - alpha * a) / a0)).putInt(fixed(-2 * Math.cos(w0) / a0))
                        .putInt(fixed((1 - alpha / a) / a0));
            }
            wrappers.add(new EqWrapper((byte) rate, data.array()));
        }
        return wrappers;
    }

    private static int fixed(double value) {
        return (int) Math.round(value * (1 << 23));
    }

    /** Requests reach the headset only while Bluetooth is on. */
    private BeeError send(Consumer<Headset> request) {
        Headset target = headset;
        if (target == null || !Headset.inReach()) {
            return new BeeError(BeeError.NOT_CONNECTED);
        }
        handler.postDelayed(() -> request.accept(target), ANSWER_DELAY_MS);
        return new BeeError(BeeError.SUCCESS);
    }

    private void report(Consumer<EqModelCallback> answer) {
        for (EqModelCallback callback : callbacks) {
            answer.accept(callback);
        }
    }
}

// Stand-in for the Realtek SDK (not served by any registry): only the members this project calls.
package com.realsil.sdk.bbpro;

import android.content.Context;

import com.realsil.sdk.bbpro.equalizer.EqModelClient;

public class BeeProManager {
    private final Context context;

    private BeeProManager(Context context) {
        this.context = context;
    }

    /** The manager keeps nothing but the application, so a new one stands for the same link. */
    public static BeeProManager getInstance(Context context) {
        return new BeeProManager(context.getApplicationContext());
    }

    /** The model's requests go to the application's headset from now on. */
    public void registerModel(EqModelClient model) {
        model.attach(Headset.of(context));
    }
}

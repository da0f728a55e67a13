// Stand-in for the Realtek SDK (not served by any registry): only the members this project calls.
package com.realsil.sdk.bbpro.core;

public class BeeError {
    public static final int SUCCESS = 0;
    public static final int NOT_CONNECTED = 2;
    private static final String[] MESSAGES = {"success", "invalid parameter", "not connected"};

    public final int code;
    public final String message;

    public BeeError(int code) {
        this.code = code;
        this.message = code >= 0 && code < MESSAGES.length ? MESSAGES[code] : "error " + code;
    }
}

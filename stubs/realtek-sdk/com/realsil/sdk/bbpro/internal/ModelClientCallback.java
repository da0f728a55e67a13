// Stand-in for the Realtek SDK (not served by any registry): only the members this project calls.
package com.realsil.sdk.bbpro.internal;

/** The base of every model client's callback. */
public abstract class ModelClientCallback {
}

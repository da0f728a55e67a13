// Stand-in for the Realtek SDK (not served by any registry): only the members this project calls.
package com.realsil.sdk.bbpro.equalizer;

public class EqInfo {
    public boolean normalModeEqEnabled;
}

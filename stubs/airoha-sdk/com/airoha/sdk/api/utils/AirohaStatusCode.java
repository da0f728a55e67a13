// Stand-in for the Airoha SDK (not served by any registry): result of a device request.
package com.airoha.sdk.api.utils;

public enum AirohaStatusCode {
    STATUS_SUCCESS,
    STATUS_FAIL
}

// Stand-in for the Airoha SDK (not served by any registry): the service UUID of a classic (SPP) link.
// The headset answers on any UUID, so the stand-in keeps none.
package com.airoha.sdk.api.utils;

import java.util.UUID;

public class ConnectionUUID {
    public ConnectionUUID(UUID uuid) {
    }
}

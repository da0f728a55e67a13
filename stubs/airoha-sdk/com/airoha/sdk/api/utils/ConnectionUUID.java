// Stand-in for the Airoha SDK (not served by any registry): the service UUID of a classic (SPP) link.
package com.airoha.sdk.api.utils;

import java.util.UUID;

public class ConnectionUUID {
    public final UUID uuid;

    public ConnectionUUID(UUID uuid) {
        this.uuid = uuid;
    }
}

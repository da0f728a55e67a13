// Stand-in for the Airoha SDK (not served by any registry): link kinds.
package com.airoha.sdk.api.utils;

public enum ConnectionProtocol {
    PROTOCOL_SPP,
    PROTOCOL_LEA
}

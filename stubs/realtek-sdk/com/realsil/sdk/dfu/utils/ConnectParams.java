// Stand-in for the Realtek SDK (not served by any registry): only the members this project calls.
package com.realsil.sdk.dfu.utils;

public class ConnectParams {
    final String address;

    ConnectParams(String address) {
        this.address = address;
    }

    public static class Builder {
        private String address;

        public Builder address(String address) {
            this.address = address;
            return this;
        }

        /** The headset is reached or not at the first attempt, so retries change nothing here. */
        public Builder reconnectTimes(int times) {
            return this;
        }

        public ConnectParams build() {
            return new ConnectParams(address);
        }
    }
}

/*
 * Stand-in for the ads SDK's AdRequest, which no package registry here serves. It holds the
 * members AdUtil calls and nothing more: a request built by its Builder, which loads no ad.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {
        /**
         * Ignores the id, which the SDK's Builder records.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which cannot be had here.
// An ad request: the builder only collects test device ids.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which cannot be had here.
// The ad listener base class: the callbacks the app overrides, all doing nothing here.
package com.google.android.gms.ads;

public abstract class AdListener {
    public AdListener() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }
}

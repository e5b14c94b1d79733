// Stand-in for com.google.android.gms:play-services-ads (not served): the ad events; a listener
// overrides those it needs.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

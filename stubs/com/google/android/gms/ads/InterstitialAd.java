// Stand-in for com.google.android.gms:play-services-ads (not served): a full-screen ad. No ad is
// ever served here: a load reports ERROR_CODE_NO_FILL, isLoaded() stays false and show() shows
// nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {
    private AdListener adListener;
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Unset unit ID passes; real SDK throws IllegalStateException.
     */
    public void loadAd(AdRequest request) {
        AdView.reportNoFill(adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.w("InterstitialAd", "Not shown: no ad loaded for " + adUnitId);
    }
}

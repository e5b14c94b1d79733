// Stand-in for the app maker's ad library com.bsoft.core (not served): puts a banner AdView in a
// container and loads it. The ads stand-in never serves one, so the container is hidden.
package com.bsoft.core;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class BannerAdLoader {
    private final Context context;
    private final FrameLayout container;
    private AdSize adSize = AdSize.SMART_BANNER;
    private String adUnitId;

    public BannerAdLoader(Context context, FrameLayout container) {
        this.context = context;
        this.container = container;
    }

    public BannerAdLoader setAdSize(AdSize adSize) {
        this.adSize = adSize;
        return this;
    }

    public BannerAdLoader setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public void load() {
        AdView adView = new AdView(context);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                container.setVisibility(View.GONE);
            }
        });
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}

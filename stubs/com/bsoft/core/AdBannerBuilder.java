// Stand-in for the app maker's ad library com.bsoft.core (not served): BannerAdLoader's banner,
// loaded by build().
package com.bsoft.core;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

public class AdBannerBuilder extends BannerAdLoader {
    public AdBannerBuilder(Context context, FrameLayout container) {
        super(context, container);
    }

    @Override
    public AdBannerBuilder setAdSize(AdSize adSize) {
        super.setAdSize(adSize);
        return this;
    }

    @Override
    public AdBannerBuilder setAdUnitId(String adUnitId) {
        super.setAdUnitId(adUnitId);
        return this;
    }

    public void build() {
        load();
    }
}

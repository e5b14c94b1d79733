// Stand-in for the app maker's ad library com.bsoft.core (not served): the same banner loading
// as BannerAdLoader under the name BaseDetailFragment uses.
package com.bsoft.core;

import android.content.Context;
import android.widget.FrameLayout;

public class BannerAdHelper extends BannerAdLoader {
    public BannerAdHelper(Context context, FrameLayout container) {
        super(context, container);
    }
}

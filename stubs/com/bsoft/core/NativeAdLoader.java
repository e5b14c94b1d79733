// Stand-in for the app maker's ad library com.bsoft.core (not served): loads a native ad into a
// container with the given layout. No ad is ever served here: a load reports failure (no fill)
// to the listener and the container is left as it is.
package com.bsoft.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;

public class NativeAdLoader {
    private AdListener listener;

    public interface AdListener {
        void onAdFailed(int errorCode);

        void onAdLoaded();
    }

    private NativeAdLoader() {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void load() {
        if (listener != null) {
            final AdListener target = listener;
            new Handler(Looper.getMainLooper()).post(() -> target.onAdFailed(AdRequest.ERROR_CODE_NO_FILL));
        }
    }

    /** Takes what a served ad would need; none is ever served, so nothing here is kept. */
    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setContainer(FrameLayout container) {
            return this;
        }

        public Builder setLayout(int layoutId) {
            return this;
        }

        public Builder setAdUnitId(String adUnitId) {
            return this;
        }

        public NativeAdLoader build() {
            return new NativeAdLoader();
        }
    }
}

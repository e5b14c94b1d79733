// Stand-in for com.google.android.gms:play-services-ads (not served): an ad request.
package com.google.android.gms.ads;

public final class AdRequest {
    /** The code every load reports here: no ad is ever served. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

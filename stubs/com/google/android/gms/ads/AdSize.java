// Stand-in for com.google.android.gms:play-services-ads (not served): the banner size.
package com.google.android.gms.ads;

public final class AdSize {
    /** Full screen width, height chosen by the screen's height. */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}

// Stand-in for Google Mobile Ads' AdSize: names a banner size; only SMART_BANNER exists.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}

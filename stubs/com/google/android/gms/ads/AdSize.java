// Stand-in for the AdMob SDK, which no registry here serves: only the members this project calls.
package com.google.android.gms.ads;

public final class AdSize {
    /** The standard 320x50 banner. */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {}
}

// Stand-in for the AdMob SDK, which no registry here serves: only the members this project calls.
package com.google.ads;

public final class AdRequest {
    private AdRequest() {}

    public enum Gender {
        MALE, FEMALE, UNKNOWN
    }
}

// Stand-in for the AdMob SDK, which no registry here serves: only the members this project calls.
package com.google.ads.mediation;

import android.location.Location;

import com.google.ads.AdRequest;

import java.util.Date;

public class MediationAdRequest {
    private final Location location;
    private final AdRequest.Gender gender;
    private final Date birthday;

    public MediationAdRequest(Location location, AdRequest.Gender gender, Date birthday) {
        this.location = location;
        this.gender = gender;
        this.birthday = birthday;
    }

    public Location getLocation() {
        return location;
    }

    public AdRequest.Gender getGender() {
        return gender;
    }

    public Date getBirthday() {
        return birthday;
    }
}

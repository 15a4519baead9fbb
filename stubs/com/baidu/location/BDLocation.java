// Stand-in for the Baidu location SDK's fix (the SDK can't be had here): an android.location.Location
// and, when asked for, the android.location.Address that Geocoder gave for it. Coordinates are the
// platform's as they come: the SDK's coordinate-system conversion is not rebuilt. The platform's
// Address has no administrative division code and no town level, so adcode and town stay null.
package com.baidu.location;

import android.location.Address;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BDLocation {
    private final Location fix;
    private final Address address;

    BDLocation(Location fix, Address address) {
        this.fix = fix;
        this.address = address == null ? new Address(Locale.getDefault()) : address;
    }

    public String getTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix.getTime()));
    }

    public double getLatitude() {
        return fix.getLatitude();
    }

    public double getLongitude() {
        return fix.getLongitude();
    }

    public double getAltitude() {
        return fix.getAltitude();
    }

    /** In km/h, as the SDK gives it (the platform gives m/s). */
    public float getSpeed() {
        return fix.getSpeed() * 3.6f;
    }

    public float getDirection() {
        return fix.getBearing();
    }

    public float getRadius() {
        return fix.getAccuracy();
    }

    public String getCountry() {
        return address.getCountryName();
    }

    public String getAdCode() {
        return null;
    }

    public String getProvince() {
        return address.getAdminArea();
    }

    public String getCity() {
        return address.getLocality();
    }

    public String getDistrict() {
        return address.getSubLocality();
    }

    public String getStreet() {
        return address.getThoroughfare();
    }

    public String getAddrStr() {
        return address.getMaxAddressLineIndex() < 0 ? null : address.getAddressLine(0);
    }

    public String getTown() {
        return null;
    }
}

// Stand-in for the Baidu location SDK's client (the SDK and its location servers can't be had here).
// It hands on to Android's own services: fixes come from LocationManager (the GPS provider when
// setOpenGps(true), else the network provider), one for a scan span of 0 and one every scan span
// otherwise, delivered on the main looper; a disabled provider delivers a null fix. Addresses come
// from Geocoder when setIsNeedAddress(true). The foreground notification is posted with
// NotificationManager. The SDK's coordinate-system conversion is not rebuilt.
package com.baidu.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final LocationManager locationManager;
    private final Geocoder geocoder;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private final LocationListener platformListener = this::deliver;
    private LocationClientOption option = new LocationClientOption();
    private BDLocation lastLocation;
    private boolean started;
    private int foregroundId;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        this.geocoder = new Geocoder(this.context);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public synchronized void start() {
        String provider = provider();
        started = true;
        if (!locationManager.isProviderEnabled(provider)) {
            new Handler(Looper.getMainLooper()).post(() -> deliver(null));
        } else {
            locationManager.requestLocationUpdates(provider, option.scanSpan, 0, platformListener, Looper.getMainLooper());
        }
    }

    public synchronized void stop() {
        locationManager.removeUpdates(platformListener);
        started = false;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public BDLocation getLastKnownLocation() {
        if (lastLocation == null) {
            Location fix = locationManager.getLastKnownLocation(provider());
            return fix == null ? null : new BDLocation(fix, null);
        }
        return lastLocation;
    }

    public void enableLocInForeground(int id, Notification notification) {
        foregroundId = id;
        notificationManager().notify(id, notification);
    }

    public void disableLocInForeground(boolean removeNotification) {
        if (removeNotification) {
            notificationManager().cancel(foregroundId);
        }
    }

    private void deliver(Location fix) {
        if (!isStarted()) {
            return;
        }
        if (option.scanSpan == 0) {
            locationManager.removeUpdates(platformListener);
        }
        BDLocation location = null;
        if (fix != null) {
            location = new BDLocation(fix, option.isNeedAddress ? address(fix) : null);
            lastLocation = location;
        }
        for (BDAbstractLocationListener listener : listeners) {
            listener.onReceiveLocation(location);
        }
    }

    private Address address(Location fix) {
        try {
            List<Address> found = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            return found == null || found.isEmpty() ? null : found.get(0);
        } catch (IOException e) {
            return null;
        }
    }

    private String provider() {
        return option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

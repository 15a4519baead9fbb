/*
 * Drives the Geolocation plugin against Robolectric's shadow LocationManager and Geocoder, which
 * the plugin's LocationClient reads. Tests push fixes with simulateLocation and set
 * reverse-geocoding results on the shadow Geocoder. It covers a one-shot getCurrentLocation with
 * its permission prompt, address and rejections. It also covers a watch that keeps its call saved
 * and shows a foreground notification until cleared.
 */
package cn.telvavio.plugins.geolocation;

import static cn.telvavio.BridgeDriver.error;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import cn.telvavio.BridgeDriver;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GeolocationPluginTest {
    private final BridgeDriver app = new BridgeDriver();
    /**
     * This is the shadow of the app's LocationManager, so simulateLocation here is what reaches
     * the plugin's listener.
     */
    private final ShadowLocationManager locationManager =
            shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE));
    private final NotificationManager notifications =
            (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void currentLocationAsksPermissionThenAnswersOneFixWithAddress() throws Exception {
        Address address = new Address(Locale.CHINA);
        address.setCountryName("中国");
        address.setAdminArea("北京市");
        address.setLocality("北京市");
        address.setSubLocality("东城区");
        address.setThoroughfare("东长安街");
        address.setAddressLine(0, "中国北京市东城区东长安街");
        // The Geocoder lies two private fields deep, in the plugin instance's locationClient.
        // Reflection reaches it so that its shadow can return this address for any lookup.
        Object client = ReflectionHelpers.getField(app.bridge.getPlugin("Geolocation").getInstance(), "locationClient");
        shadowOf((Geocoder) ReflectionHelpers.getField(client, "geocoder")).setFromLocation(List.of(address));

        app.send("Geolocation", "getCurrentLocation", "{\"withReGeocode\":true}");
        app.drain();
        assertTrue(app.answerPermissions(true));
        // After the grant there is still no answer, because no fix has arrived yet.
        assertEquals(0, app.drain().size());
        // A second request made before any fix rejects on its own, while the first keeps waiting;
        // the next fix answers that first one.
        assertEquals("获取位置信息失败", error(app.call("Geolocation", "getCurrentLocation", "{}")));
        locationManager.simulateLocation(fix(39.9087, 116.3975));
        JSONObject data = app.drain().get(0).getJSONObject("data");
        assertEquals(39.9087, data.getJSONObject("coords").getDouble("latitude"), 0);
        // The radius is the fix's accuracy, which is 12 as set by fix().
        assertEquals(12f, data.getJSONObject("coords").getDouble("radius"), 0);
        assertTrue(data.getString("time"), data.getString("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // district and address come from the Geocoder result's sub-locality and first address
        // line.
        assertEquals("东城区", data.getJSONObject("addr").getString("district"));
        assertEquals("中国北京市东城区东长安街", data.getJSONObject("addr").getString("address"));

        locationManager.simulateLocation(fix(31.2304, 121.4737));
        // Once the one-shot request has answered, later fixes produce nothing.
        assertEquals("one fix only", 0, app.drain().size());
    }

    @Test
    public void currentLocationRejectsWhenDeniedOrWithoutFix() throws Exception {
        app.send("Geolocation", "getCurrentLocation", "{\"enableHighAccuracy\":false}");
        app.drain();
        // With enableHighAccuracy false, only coarse location is requested.
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                shadowOf(app.activity).peekNextStartedActivityForResult().intent
                        .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        assertTrue(app.answerPermissions(false));
        assertEquals("定位许可被拒绝", error(app.drain().get(0)));

        grantLocation();
        // Permission is granted here, but GPS is disabled. The default request then gets a null
        // fix and rejects.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("获取位置信息失败", error(app.call("Geolocation", "getCurrentLocation", "{}")));
    }

    @Test
    public void watchAnswersEachFixUntilCleared() throws Exception {
        grantLocation();
        String id = app.send("Geolocation", "watchLocation", "{}");
        assertEquals(0, app.drain().size());
        // A watch answers nothing at once but posts notification 800 on its own channel.
        Notification notification = shadowOf(notifications).getNotification(800);
        assertEquals("cn.telvavio.location", notification.getChannelId());
        assertEquals("环境数据管家定位", notifications.getNotificationChannel("cn.telvavio.location").getName());

        locationManager.simulateLocation(fix(39.9087, 116.3975));
        JSONObject first = app.drain().get(0);
        assertEquals(id, first.getString("callbackId"));
        // Each fix answers the watch's own callbackId with save set, so the call is kept for
        // further answers.
        assertTrue(first.getBoolean("save"));
        // This lets ten seconds pass on the main looper's clock before the next fix is simulated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        locationManager.simulateLocation(fix(31.2304, 121.4737));
        assertEquals(31.2304, app.drain().get(0).getJSONObject("data").getJSONObject("coords").getDouble("latitude"), 0);

        // While the watch runs, getCurrentLocation answers at once from the latest watched fix,
        // with longitude 121.4737 from the second fix.
        JSONObject now = app.call("Geolocation", "getCurrentLocation", "{}").getJSONObject("data");
        assertEquals(121.4737, now.getJSONObject("coords").getDouble("longitude"), 0);
        JSONObject status = app.call("Geolocation", "watchStatus", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("watching"));
        assertEquals(id, status.getString("id"));

        assertTrue(app.call("Geolocation", "clearWatch", "{}").getBoolean("success"));
        // Clearing removes the notification and the saved call, and a later fix answers nothing.
        assertNull(shadowOf(notifications).getNotification(800));
        assertNull(app.bridge.getSavedCall(id));
        assertFalse(app.call("Geolocation", "watchStatus", "{}").getJSONObject("data").getBoolean("watching"));
        locationManager.simulateLocation(fix(39.9087, 116.3975));
        assertEquals(0, app.drain().size());
    }

    /**
     * Grants both location permissions up front, so the plugin opens no dialog.
     */
    private void grantLocation() {
        shadowOf(app.activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Builds a GPS fix with accuracy 12 whose wall-clock and elapsed-realtime stamps are both set
     * to the present.
     */
    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }
}

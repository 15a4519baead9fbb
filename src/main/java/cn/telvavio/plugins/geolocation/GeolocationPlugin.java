/*
 * Wraps the Baidu location client as a Capacitor plugin that offers single fixes, a repeating
 * watch, a status query and a stop. load() creates one client and one listener, and each fix the
 * listener receives goes to whichever saved call callbackId names, so single requests and watches
 * share that field and one call is served at a time. Each entry point picks its permission alias
 * through getAlias, and the permission callbacks re-enter the same path once the user answers. A
 * watch runs in foreground mode with a notification until clearWatch stops the client.
 */
package cn.telvavio.plugins.geolocation;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
  name = "Geolocation",
  permissions = {
    @Permission(
      alias = GeolocationPlugin.LOCATION,
      strings = {
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
      }
    ),
    @Permission(
      alias = GeolocationPlugin.COARSE_LOCATION,
      strings = {
        Manifest.permission.ACCESS_COARSE_LOCATION
      }
    )
  }
)
public class GeolocationPlugin extends Plugin {
  static final String LOCATION = "location";
  static final String COARSE_LOCATION = "coarseLocation";

  private LocationClient locationClient;
  private BDAbstractLocationListener locationListener;
  // Id of the saved call that receives listener results; set to an empty string once a single
  // request finishes or clearWatch runs.
  private String callbackId;
  private NotificationUtils mNotificationUtils;
  // Built in startWatch and handed to the client for foreground mode.
  private Notification notification;

  @Override
  public void load() {
    locationClient = new LocationClient(getContext());
    locationListener = new BDAbstractLocationListener() {
      @Override
      public void onReceiveLocation(BDLocation location) {
        // Results go to whichever call is saved at that moment, so a watch started after a single
        // request takes over the results from then on.
        PluginCall call = bridge.getSavedCall(callbackId);
        if (location == null) {
          call.reject("获取位置信息失败");
        } else if (location.getTime().isEmpty()) {
          call.reject("位置信息无效");
        } else {
          JSObject ret = getJSObjectForLocation(location);
          call.resolve(ret);
        }
        // a scan span of 0 means a single location request, so finish it here
        if (locationClient.getLocOption().getScanSpan() == 0) {
          locationClient.stop();
          bridge.releaseCall(callbackId);
          // Blanking the id lets watchStatus report that no call owns the results.
          callbackId = "";
        }
      }
    };
    locationClient.registerLocationListener(locationListener);
  }

  @PluginMethod
  public void getCurrentLocation(PluginCall call) {
    // The alias depends on the call's enableHighAccuracy option, and the callback receives the
    // same call, so it checks the same permission group again.
    String alias = getAlias(call);
    if (getPermissionState(alias) != PermissionState.GRANTED) {
      requestPermissionForAlias(alias, call, "completeCurrentLocation");
    } else {
      getLocation(call);
    }
  }

  @PermissionCallback
  private void completeCurrentLocation(PluginCall call) {
    String alias = getAlias(call);
    if (getPermissionState(alias) == PermissionState.GRANTED) {
      getLocation(call);
    } else {
      call.reject("定位许可被拒绝");
    }
  }

  private void getLocation(PluginCall call) {
    if (getPermissionState(getAlias(call)) == PermissionState.GRANTED) {
      boolean withReGeocode = call.getBoolean("withReGeocode", false);
      // While the client is running, whether for a watch or a pending single request, no new
      // request is made. The last known fix is returned at once and the running options stay in
      // place; before the first fix there is none, and the call is rejected.
      if (locationClient.isStarted()) {
        BDLocation location = locationClient.getLastKnownLocation();
        if (location == null) {
          call.reject("获取位置信息失败");
        } else {
          call.resolve(getJSObjectForLocation(location));
        }
      } else {
        // Saved so the listener can resolve it later; its id replaces any earlier one held in
        // callbackId.
        bridge.saveCall(call);
        callbackId = call.getCallbackId();
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");
        // Span 0 asks for one fix; the listener sees the 0 and stops the client after delivering
        // it.
        option.setScanSpan(0);
        option.setOpenGps(true);
        if (withReGeocode) {
          // getJSObjectForLocation builds the addr object in every case; this option is what asks
          // the client to fill it.
          option.setIsNeedAddress(true);
        }
        locationClient.setLocOption(option);
        locationClient.start();
      }
    } else {
      call.reject("定位许可被拒绝");
    }
  }

  @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
  public void watchLocation(PluginCall call) {
    // Keep-alive lets this one call receive every fix of the watch instead of ending after its
    // first resolve.
    call.setKeepAlive(true);
    String alias = getAlias(call);
    if (getPermissionState(alias) != PermissionState.GRANTED) {
      requestPermissionForAlias(alias, call, "completeWatchPosition");
    } else {
      startWatch(call);
    }
  }

  @PermissionCallback
  private void completeWatchPosition(PluginCall call) {
    String alias = getAlias(call);
    if (getPermissionState(alias) == PermissionState.GRANTED) {
      startWatch(call);
    } else {
      call.reject("定位许可被拒绝");
    }
  }

  private void startWatch(PluginCall call) {
    boolean withReGeocode = call.getBoolean("withReGeocode", false);
    // The call that got the results until now gets no more of them.
    bridge.releaseCall(callbackId);
    callbackId = call.getCallbackId();
    LocationClientOption option = new LocationClientOption();
    option.setCoorType("bd09ll");
    // A nonzero span keeps fixes coming at this interval, so the listener never stops the client
    // and the watch lasts until clearWatch.
    option.setScanSpan(10000);
    option.setOpenGps(true);
    if (withReGeocode) {
      option.setIsNeedAddress(true);
    }
    locationClient.setLocOption(option);
    Notification.Builder builder;
    // Android 8.0 (O) is the first version where a notification needs a channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // 创建通知栏前台服务通知实例
      mNotificationUtils = new NotificationUtils(getContext());
      builder = mNotificationUtils.getAndroidChannelNotification("环境数据管家定位", "正在后台定位");
    } else {
      builder = new Notification.Builder(getContext());
      Intent nfIntent = new Intent(getContext(), getActivity().getClass());
      builder.setContentIntent(PendingIntent.getActivity(getContext(), 0, nfIntent, 0))
      .setContentTitle("环境数据管家定位") // 设置通知标题
      .setSmallIcon(getContext().getResources().getIdentifier("ic_launcher", "drawable", getContext().getPackageName())) // 设置通知小ICON
      .setContentText("正在后台定位") // 设置通知内容
      .setWhen(System.currentTimeMillis()); // 设置通知时间
    }
    notification = builder.build();
    notification.defaults = Notification.DEFAULT_SOUND; // 设置为默认的声音
    // Foreground mode with this notification is set before start(), so location keeps running
    // while the app is in the background.
    locationClient.enableLocInForeground(800, notification);
    locationClient.start();
  }

  @PluginMethod
  public void watchStatus(PluginCall call) {
    JSObject ret = new JSObject();
    // True while the client runs, which covers a pending single request as well as a watch.
    ret.put("watching", locationClient.isStarted());
    ret.put("id", callbackId);
    call.resolve(ret);
  }

  @PluginMethod(returnType = PluginMethod.RETURN_NONE)
  public void clearWatch(PluginCall call) {
    // Releases the saved call, turns off foreground mode and stops the client, in that order, so
    // no later fix reaches a released call.
    bridge.releaseCall(callbackId);
    callbackId = "";
    locationClient.disableLocInForeground(true);
    locationClient.stop();
    call.resolve();
  }

  private String getAlias(PluginCall call) {
    String alias = LOCATION;

    // if running on Android 12+ and if using coarse location, use a separate alias
    // that doesn't even have the fine-location permission request
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Defaults to true, so without the option fine location is requested; for example
      // enableHighAccuracy false gives coarseLocation on Android 12, but still location on Android
      // 11.
      Boolean highAccuracy = call.getBoolean("enableHighAccuracy", true);
      if (!highAccuracy) {
        alias = COARSE_LOCATION;
      }
    }
    return alias;
  }

  // Flattens the fix into a time field plus nested coords and addr objects, which is the shape
  // both single requests and watches return.
  private JSObject getJSObjectForLocation(BDLocation location) {
    JSObject ret = new JSObject();
    ret.put("time", location.getTime());
    JSObject coords = new JSObject();
    coords.put("latitude", location.getLatitude());
    coords.put("longitude", location.getLongitude());
    coords.put("altitude", location.getAltitude());
    coords.put("speed", location.getSpeed());
    coords.put("direction", location.getDirection());
    coords.put("radius", location.getRadius());
    ret.put("coords", coords);
    JSObject addr = new JSObject();
    addr.put("country", location.getCountry());
    addr.put("adcode", location.getAdCode());
    addr.put("province", location.getProvince());
    addr.put("city", location.getCity());
    addr.put("district", location.getDistrict());
    addr.put("street", location.getStreet());
    addr.put("address", location.getAddrStr());
    addr.put("town", location.getTown());
    ret.put("addr", addr);
    return ret;
  }
}

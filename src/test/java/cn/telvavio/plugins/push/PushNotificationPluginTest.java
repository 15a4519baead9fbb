/*
 * Checks the PushNotification plugin for each phone brand. Xiaomi-family and Huawei-family brands
 * register a device token and play a sound for some pass-through payloads, and other brands are
 * rejected. Click data comes from the launching or new intent. Each test starts a fresh app after
 * clearing the static handlers of XiaoMiPush and HuaWeiPush and setting Build.BRAND. It records
 * every MediaPlayer created to see which sound played.
 */
package cn.telvavio.plugins.push;

import static cn.telvavio.BridgeDriver.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import cn.telvavio.BridgeDriver;
import cn.telvavio.R;

import com.huawei.hms.push.RemoteMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationPluginTest {
    /**
     * Holds the shadow of every MediaPlayer the app creates, in creation order.
     */
    private final List<ShadowMediaPlayer> played = new ArrayList<>();

    /** Starts the app in a process that has not asked for a device token yet. */
    private BridgeDriver startOn(String brand, Intent intent) {
        // The handlers are static and could carry over from an earlier app in the same JVM.
        // Clearing them makes each start act as a first registration.
        ReflectionHelpers.setStaticField(XiaoMiPush.class, "handler", null);
        ReflectionHelpers.setStaticField(HuaWeiPush.class, "handler", null);
        ShadowBuild.setBrand(brand);
        // Every data source gets empty media info, so a shadow player can be prepared and started
        // instead of failing on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        return new BridgeDriver(intent);
    }

    @Test
    public void xiaomiRegistersDeviceTokenAndPlaysPassThroughSounds() throws Exception {
        BridgeDriver app = startOn("Redmi", new Intent());
        assertTrue(app.call("PushNotification", "grantPrivacy", "{}").getBoolean("success"));
        // This sends payload "2" through the receiver's broadcast; drain then lets its handling
        // finish before the token is asked for.
        app.activity.sendBroadcast(passThrough("2"));
        app.drain();
        JSONObject device = app.call("PushNotification", "getDeviceToken", "{}").getJSONObject("data");
        assertEquals("xiaomi", device.getString("brand"));
        // The token has 36 characters.
        assertEquals(36, device.getString("deviceToken").length());

        for (String payload : new String[] { "1", "4" }) {
            app.activity.sendBroadcast(passThrough(payload));
            app.drain();
        }
        // Across payloads 2, 1 and 4 exactly one sound played, the exception sound, and it was
        // left started.
        assertEquals(1, played.size());
        assertEquals(DataSource.toDataSource("android.resource://cn.telvavio/" + R.raw.exception), played.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.get(0).getState());

        // Overwriting MIPUSH_APP_ID in the package meta-data makes the next getDeviceToken fail
        // with the registration-failed rejection.
        shadowOf(app.activity.getPackageManager()).getInternalMutablePackageInfo("cn.telvavio")
                .applicationInfo.metaData.putString("MIPUSH_APP_ID", "$");
        assertEquals("小米推送注册失败", error(app.call("PushNotification", "getDeviceToken", "{}")));
    }

    /**
     * Wraps a payload as the broadcast that carries a MiPush pass-through message: its action,
     * this package, and the MiPushMessage under key_message.
     */
    private static Intent passThrough(String payload) {
        MiPushMessage message = new MiPushMessage();
        message.setContent(payload);
        return new Intent(PushMessageReceiver.ACTION).setPackage("cn.telvavio").putExtra("key_message", message);
    }

    @Test
    public void huaweiAnswersDeviceTokenAndPlaysPassThroughSounds() throws Exception {
        BridgeDriver app = startOn("HONOR", new Intent());
        assertTrue(app.call("PushNotification", "grantPrivacy", "{}").getBoolean("success"));
        // The Huawei message service is created directly, and its callbacks are called by hand.
        HuaWeiMessageReceiver service = Robolectric.setupService(HuaWeiMessageReceiver.class);
        service.onMessageReceived(new RemoteMessage("1"));
        app.send("PushNotification", "getDeviceToken", "{}");
        // The Huawei token is answered through next(), which keeps draining for up to 10 s, rather
        // than from a single drain.
        JSONObject device = app.next().getJSONObject("data");
        assertEquals("huawei", device.getString("brand"));
        assertEquals(36, device.getString("deviceToken").length());

        service.onNewToken("refreshed", new Bundle());
        service.onMessageReceived(new RemoteMessage("2"));
        service.onMessageReceived(new RemoteMessage("{}"));
        // Across payloads 1, 2 and {}, and a refreshed token, exactly one sound played, the
        // exceeding sound.
        assertEquals(1, played.size());
        assertEquals(DataSource.toDataSource("android.resource://cn.telvavio/" + R.raw.exceeding), played.get(0).getDataSource());
    }

    @Test
    public void clickDataComesFromTheTappedNotification() throws Exception {
        BridgeDriver app = startOn("huawei", new Intent());
        // Without a click intent the call rejects.
        assertEquals("没有推送消息点击数据", error(app.call("PushNotification", "getPushClickData", "{}")));
        // The new intent's extras become the click data, but _hms and the empty value are left
        // out, as the expected JSON shows.
        app.controller.newIntent(new Intent().putExtra("station", "S01").putExtra("_hms", "x").putExtra("empty", ""));
        assertEquals("{\"station\":\"S01\"}", app.call("PushNotification", "getPushClickData", "{}").getString("data"));

        MiPushMessage message = new MiPushMessage();
        message.setContent("{\"station\":\"S02\"}");
        // For Xiaomi the click data is the JSON content of the MiPushMessage held in the launching
        // intent's key_message extra.
        app = startOn("xiaomi", new Intent().putExtra("key_message", message));
        assertEquals("S02", app.call("PushNotification", "getPushClickData", "{}").getJSONObject("data").getString("station"));
    }

    @Test
    public void otherBrandsAreRejected() throws Exception {
        BridgeDriver app = startOn("samsung", new Intent());
        // All three methods reject for an unsupported brand. Click data gets the same no-data
        // message as a supported brand with no click.
        assertEquals("不支持该手机厂商的推送服务", error(app.call("PushNotification", "grantPrivacy", "{}")));
        assertEquals("不支持该手机厂商的推送服务", error(app.call("PushNotification", "getDeviceToken", "{}")));
        assertEquals("没有推送消息点击数据", error(app.call("PushNotification", "getPushClickData", "{}")));
    }
}

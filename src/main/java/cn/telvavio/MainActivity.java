/*
 * Starts the app's WebView through Capacitor's BridgeActivity with four native plugins, for
 * dialing, geolocation, push notifications and code scanning.
 */
package cn.telvavio;

import android.os.Bundle;

import cn.telvavio.plugins.dial.DialPlugin;
import cn.telvavio.plugins.geolocation.GeolocationPlugin;
import cn.telvavio.plugins.push.PushNotificationPlugin;
import cn.telvavio.plugins.scankit.ScanKitPlugin;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration has to come before super.onCreate, which builds the bridge from the plugins
        // registered so far.
        registerPlugin(DialPlugin.class);
        registerPlugin(GeolocationPlugin.class);
        registerPlugin(PushNotificationPlugin.class);
        registerPlugin(ScanKitPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

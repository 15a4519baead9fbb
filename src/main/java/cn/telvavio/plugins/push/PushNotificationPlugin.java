/*
 * Capacitor plugin that exposes grantPrivacy, getDeviceToken and getPushClickData to JavaScript
 * and forwards each to a brand-specific Notification chosen once in load. When the brand matches
 * no case, implementation stays null and all three methods reject.
 */
package cn.telvavio.plugins.push;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PushNotification")
public class PushNotificationPlugin extends Plugin {

    private Notification implementation;

    @Override
    public void load() {
        Log.i("CARSON", "load: " + Build.BRAND);
        // Matching uses the lowercased brand, so "HONOR" and "Honor" both select HuaWeiPush;
        // redmi, mix, xiaomi and blackshark select XiaoMiPush.
        switch (Build.BRAND.toLowerCase()) {
            case "redmi":
            case "mix":
            case "xiaomi":
            case "blackshark":
                implementation = new XiaoMiPush(getContext(), getBridge());
                break;
            case "huawei":
            case "honor":
                implementation = new HuaWeiPush(getContext(), getBridge());
                break;
        }
    }

    @Override
    protected void handleOnNewIntent(Intent data) {
        // New intents, such as one from a tapped notification, are parsed so that getPushClickData
        // can return their data.
        super.handleOnNewIntent(data);
        if (implementation != null) {
            implementation.getIntentData(data);
        }
    }

    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    public void grantPrivacy(PluginCall call) {
        if (implementation != null) {
            implementation.grantPrivacy(call);
        } else {
            call.reject("不支持该手机厂商的推送服务");
        }
    }

    @PluginMethod
    public void getDeviceToken(PluginCall call) {
        if (implementation != null) {
            implementation.getDeviceToken(call);
        } else {
            call.reject("不支持该手机厂商的推送服务");
        }
    }

    @PluginMethod
    public void getPushClickData(PluginCall call) {
        // The stored data isn't cleared after it is returned, so repeated calls give the same
        // object until a new intent replaces it.
        if (implementation != null && implementation.pushClickData != null) {
            call.resolve(implementation.pushClickData);
        } else {
            call.reject("没有推送消息点击数据");
        }
    }
}

/*
 * Gets a Huawei Push device token for a JavaScript call and plays alert sounds for pass-through
 * messages. getDeviceToken saves the call, installs a static MessageHandler bound to its callback
 * id, and starts a thread that asks HmsInstanceId for a token. HuaWeiMessageReceiver feeds later
 * tokens and data messages into the same handler. Whichever path delivers a token first resolves
 * and releases the saved call. getIntentData turns a tapped notification's intent extras into
 * pushClickData.
 */
package cn.telvavio.plugins.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.huawei.hms.aaid.HmsInstanceId;

/**
 * Huawei and Honor implementation. A token can arrive from the getToken thread or from
 * HuaWeiMessageReceiver.onNewToken, and the first of them resolves the saved call.
 */
public class HuaWeiPush extends Notification {

    /**
     * Callback id of the call most recently passed to getDeviceToken; the token thread looks the
     * saved call up by it.
     */
    private String callbackId;

    /**
     * Static so HuaWeiMessageReceiver, which holds no reference to this instance, can reach it; it
     * stays null until the first getDeviceToken, and each later call replaces it.
     */
    private static MessageHandler handler;

    /**
     * The receivers call handleMessage directly instead of posting a message, so it runs on the
     * receiver's thread.
     */
    static public class MessageHandler extends Handler {

        private Bridge bridge;
        private String callbackId;

        public MessageHandler(Bridge bridge, String callbackId) {
            this.bridge = bridge;
            this.callbackId = callbackId;
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == MessageType.REGISTER.getCode()) {
                // The getToken thread may already have answered and released the call.
                PluginCall call = bridge.getSavedCall(this.callbackId);
                if (call != null) {
                    JSObject device = new JSObject();
                    device.put("brand", "huawei");
                    device.put("deviceToken", (String) message.obj);
                    call.resolve(device);
                    bridge.releaseCall(this.callbackId);
                }
            }
            if (message.what == MessageType.PASS_THROUGH.getCode()) {
                int resId = 0;
                Context context = bridge.getContext().getApplicationContext();
                // For example, obj "2" selects the raw resource named "exceeding"; any other value
                // leaves resId at 0.
                if (message.obj.equals("1")) {
                    resId = context.getResources().getIdentifier("exception", "raw", context.getPackageName());
                }
                if (message.obj.equals("2")) {
                    resId = context.getResources().getIdentifier("exceeding", "raw", context.getPackageName());
                }
                if (message.obj.equals("3")) {
                    resId = context.getResources().getIdentifier("warning", "raw", context.getPackageName());
                }

                // getIdentifier returns 0 when the package has no raw resource with that name, so
                // a missing sound file is skipped.
                if (resId != 0) {
                    // create gives null when the sound can't be played.
                    MediaPlayer mMediaPlayer = MediaPlayer.create(context, resId);
                    if (mMediaPlayer != null) {
                        mMediaPlayer.setOnCompletionListener(MediaPlayer::release);
                        mMediaPlayer.start();
                    }
                }
            }
        }
    }

    public HuaWeiPush(Context context, Bridge bridge) {
        super(context, bridge);

    }

    @Override
    public void grantPrivacy(PluginCall call) {
        call.resolve();
    }

    @Override
    public void getDeviceToken(PluginCall call) {
        // The call is saved and the handler built before the thread starts, because the thread and
        // the receiver both look the call up by this id.
        this.callbackId = call.getCallbackId();
        bridge.saveCall(call);
        handler = new MessageHandler(bridge, this.callbackId);
        getToken();
        try {
            // Reads the same meta-data as the thread but only logs it; if the meta-data can't be
            // read, the call is rejected here.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String appId = appInfo.metaData.getString("HUAWEIPUSH_APP_ID").replace("$", "");
            Log.i("CARSON", "getDeviceToken: " + appId);
        } catch (Exception e) {
            call.reject(e.getLocalizedMessage());
        }
    }

    private void getToken() {
        // The token request runs on its own thread so getDeviceToken returns at once.
        new Thread() {
            @Override
            public void run() {
                PluginCall call = bridge.getSavedCall(callbackId);
                try {
                    ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    // Every "$" is removed from the meta-data value, so "$123" becomes "123"
                    // before it is used as the app id.
                    String appId = appInfo.metaData.getString("HUAWEIPUSH_APP_ID").replace("$", "");
                    String token = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
                    // An empty token resolves nothing and leaves the call saved, so a token that
                    // later reaches onNewToken can still answer it.
                    if (!TextUtils.isEmpty(token)) {
                        JSObject device = new JSObject();
                        device.put("brand", "huawei");
                        device.put("deviceToken", token);
                        call.resolve(device);
                        bridge.releaseCall(call);
                    }
                } catch (Exception e) {
                    Log.i("HMSCORE", "run: " + e);
                    call.reject(e.getLocalizedMessage());
                }
            }
        }.start();
    }

    public static MessageHandler getHandler() {
        return handler;
    }

    @Override
    public void getIntentData(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                JSObject json = new JSObject();
                // Only non-empty string extras whose keys don't start with "_" are kept, and
                // getString gives null for non-string values. For example, extras {title: "a",
                // _id: "b", note: ""} give {"title": "a"}.
                for (String key : bundle.keySet()) {
                    String content = bundle.getString(key);
                    if (content != null && !content.isEmpty() && !key.startsWith("_")) {
                        json.put(key, content);
                    }
                    Log.i("CARSON", "receive data from push, key = " + key + ", content = " + content);
                }
                // pushClickData is replaced, not merged, so it holds only the latest tap; a null
                // intent or bundle clears it, and getPushClickData then rejects.
                pushClickData = json;
            } else {
                Log.i("CARSON", "bundle is null");
                pushClickData = null;
            }
        } else {
            Log.i("CARSON", "intent is null");
            pushClickData = null;
        }
    }
}

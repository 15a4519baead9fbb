/*
 * Registers with Mi Push for a JavaScript call and plays alert sounds for pass-through messages.
 * getDeviceToken runs only in the app's main process. It saves the call, installs a static
 * MessageHandler bound to its callback id and starts registration. XiaoMiMessageReceiver later
 * feeds the register result and pass-through messages into that handler, which resolves or rejects
 * the saved call and then releases it. getIntentData parses the JSON content of a tapped
 * notification's message into pushClickData.
 */
package cn.telvavio.plugins.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.List;

import org.json.JSONObject;

/**
 * Xiaomi-family implementation. Registration is asynchronous, and XiaoMiMessageReceiver resolves
 * or rejects the saved call through the static handler.
 */
public class XiaoMiPush extends Notification {

    private String callbackId;

    /**
     * Static so XiaoMiMessageReceiver can reach it; it stays null until getDeviceToken passes
     * shouldInit, and each such call replaces it.
     */
    private static MessageHandler handler;

    static public class MessageHandler extends Handler {

        private Bridge bridge;
        private String callbackId;

        public MessageHandler(Bridge bridge, String callbackId) {
            this.bridge = bridge;
            this.callbackId = callbackId;
        }

        @Override
        public void handleMessage(Message message) {
            // REGISTER carries the token string from the receiver; the call is released after
            // resolving so the bridge no longer keeps it.
            if (message.what == MessageType.REGISTER.getCode()) {
                PluginCall call = bridge.getSavedCall(this.callbackId);
                JSObject device = new JSObject();
                device.put("brand", "xiaomi");
                device.put("deviceToken", (String) message.obj);
                call.resolve(device);
                bridge.releaseCall(this.callbackId);
            }
            // Sent when the register result code is non-zero; the call is rejected with a fixed
            // message and released.
            if (message.what == MessageType.REGISTER_FAILED.getCode()) {
                bridge.getSavedCall(this.callbackId).reject("小米推送注册失败");
                bridge.releaseCall(this.callbackId);
            }
            if (message.what == MessageType.PASS_THROUGH.getCode()) {
                int resId = 0;
                Context context = bridge.getContext().getApplicationContext();
                // For example, content "3" selects the raw resource "warning". Other content
                // leaves resId at 0 and plays nothing, as does a missing resource, for which
                // getIdentifier returns 0.
                if (message.obj.equals("1")) {
                    resId = context.getResources().getIdentifier("exception", "raw", context.getPackageName());
                }
                if (message.obj.equals("2")) {
                    resId = context.getResources().getIdentifier("exceeding", "raw", context.getPackageName());
                }
                if (message.obj.equals("3")) {
                    resId = context.getResources().getIdentifier("warning", "raw", context.getPackageName());
                }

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

    public XiaoMiPush(Context context, Bridge bridge) {
        super(context, bridge);

    }

    @Override
    public void grantPrivacy(PluginCall call) {
        call.resolve();
    }

    @Override
    public void getDeviceToken(PluginCall call) {
        // Outside the main process, registration is skipped and the call is rejected at once.
        if (shouldInit()) {
            // The call is saved and the handler built before registerPush, since the receiver's
            // result reaches the call only through this handler.
            bridge.saveCall(call);
            this.callbackId = call.getCallbackId();
            handler = new MessageHandler(bridge, this.callbackId);
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // Both values have every "$" removed, so "$42" becomes "42".
                String appId = appInfo.metaData.getString("MIPUSH_APP_ID").replace("$", "");
                String appKey = appInfo.metaData.getString("MIPUSH_APP_KEY").replace("$", "");
                // registerPush returns before any result; the call is answered later, in the
                // receiver's onReceiveRegisterResult.
                MiPushClient.registerPush(context, appId, appKey);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                call.reject(e.getLocalizedMessage());
            }
        } else {
            Log.i("CARSON", "load: " + "不能初始化小米推送");
            call.reject("不能初始化小米推送");
        }
    }

    /**
     * True only when a running process has this process's pid and a name equal to the package
     * name, that is, the main process; a process whose name has a ":" suffix fails the name test.
     */
    private boolean shouldInit() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public static MessageHandler getHandler() {
        return handler;
    }

    @Override
    public void getIntentData(Intent intent) {
        if (intent != null) {
            // The message is read from the "key_message" extra, and its content must be a JSON
            // object. For example, '{"id":"7"}' gives {"id":"7"}, while non-JSON content makes the
            // parse throw and clears pushClickData.
            MiPushMessage message = (MiPushMessage) intent.getSerializableExtra("key_message");
            if (message != null && !message.getContent().isEmpty()) {
                try {
                    pushClickData = JSObject.fromJSONObject(new JSONObject(message.getContent()));
                    Log.i("CARSON", message.toString());
                } catch (Exception e) {
                    pushClickData = null;
                    Log.i("CARSON", e.getLocalizedMessage());
                }
            } else {
                Log.i("CARSON", "message is null");
                pushClickData = null;
            }
        } else {
            Log.i("CARSON", "intent is null");
            pushClickData = null;
        }
    }
}

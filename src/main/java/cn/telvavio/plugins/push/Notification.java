/*
 * Base type that the plugin calls for every brand. Its methods do nothing; subclasses override
 * them and set pushClickData, which the plugin reads.
 */
package cn.telvavio.plugins.push;

import android.content.Context;
import android.content.Intent;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

public class Notification {
    protected Context context;
    protected Bridge bridge;
    public JSObject pushClickData;

    public Notification(Context context, Bridge bridge) {
        this.context = context;
        this.bridge = bridge;
    }

    public void grantPrivacy(PluginCall call) {
        
    }

    public void getDeviceToken(PluginCall call) {

    }

    public void getIntentData(Intent intent) {

    }
}

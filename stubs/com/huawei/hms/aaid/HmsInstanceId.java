// Stand-in for the Huawei push SDK's token client (the SDK and its push server can't be had here).
// getToken issues this app and install a token, derived from the app id and a random id kept in
// the app's preferences.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    /**
     * Never throws here, unlike the Huawei SDK, whose getToken can throw ApiException.
     */
    public String getToken(String appId, String scope) {
        synchronized (HmsInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences("hms", Context.MODE_PRIVATE);
            if (!prefs.contains("install_id")) {
                prefs.edit().putString("install_id", UUID.randomUUID().toString()).commit();
            }
            return UUID.nameUUIDFromBytes((appId + "/" + scope + "/" + prefs.getString("install_id", "")).getBytes(StandardCharsets.UTF_8)).toString();
        }
    }
}

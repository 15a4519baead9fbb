// Stand-in for the Xiaomi push SDK's client (the SDK and its push server can't be had here).
// registerPush issues this app and install a registration id, derived from the app id and a random
// id kept in the app's preferences, and broadcasts the register result (code 0, the id as its
// first argument; a non-zero code and no id for an empty app id or key) to the app's
// PushMessageReceiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences prefs = context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
        if (!prefs.contains("install_id")) {
            prefs.edit().putString("install_id", UUID.randomUUID().toString()).commit();
        }
        String regId = UUID.nameUUIDFromBytes((appId + "/" + prefs.getString("install_id", "")).getBytes(StandardCharsets.UTF_8)).toString();
        boolean known = !appId.isEmpty() && !appKey.isEmpty();
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION)
                .setPackage(context.getPackageName())
                .putExtra("key_command", known ? new MiPushCommandMessage(0L, Collections.singletonList(regId))
                        : new MiPushCommandMessage(1L, Collections.emptyList())));
    }
}

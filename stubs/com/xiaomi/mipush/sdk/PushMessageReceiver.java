// Stand-in for the Xiaomi push SDK's receiver (the SDK and its push server can't be had here).
// What reaches it by broadcast (action RECEIVE_MESSAGE): a command result under "key_command",
// handed to onReceiveRegisterResult, or a pass-through message under "key_message".
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Object command = intent.getSerializableExtra("key_command");
        Object message = intent.getSerializableExtra("key_message");
        if (command instanceof MiPushCommandMessage) {
            // Every command result comes here, unlike the Xiaomi SDK, which also has
            // onCommandResult for other commands.
            onReceiveRegisterResult(context, (MiPushCommandMessage) command);
        } else if (message instanceof MiPushMessage) {
            onReceivePassThroughMessage(context, (MiPushMessage) message);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}

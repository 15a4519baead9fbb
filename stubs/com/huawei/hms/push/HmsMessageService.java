// Stand-in for the Huawei push SDK's service (the SDK and its push server can't be had here): the
// app's subclass is declared for action com.huawei.push.action.MESSAGING_EVENT and gets its
// messages and new tokens through these callbacks.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class HmsMessageService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token, Bundle bundle) {
    }
}

package cn.telvavio.plugins.push;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

public class HuaWeiMessageReceiver extends HmsMessageService {

    /**
     * Sends the data payload to the handler as a pass-through message; the handler plays a sound
     * only for "1", "2" or "3". Before getDeviceToken has set the handler in this process, the
     * message is dropped.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Message msg = Message.obtain();

        Log.i("CARSON", "onMessageReceived: ");
        msg.what = MessageType.PASS_THROUGH.getCode();
        msg.obj = message.getData();
        if (HuaWeiPush.getHandler() != null) {
            HuaWeiPush.getHandler().handleMessage(msg);
        }
    }

    /**
     * A new token resolves the saved device-token call as a REGISTER message. The handler is only
     * set by getDeviceToken, so a token before that is dropped.
     */
    @Override
    public void onNewToken(String token, Bundle bundle) {
        Message msg = Message.obtain();
        msg.what = MessageType.REGISTER.getCode();
        msg.obj = token;
        if (HuaWeiPush.getHandler() != null) {
            HuaWeiPush.getHandler().handleMessage(msg);
        }
    }
}

package cn.telvavio.plugins.push;

import android.content.Context;
import android.os.Message;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Forwards Mi Push callbacks to XiaoMiPush's static handler, which exists only after
 * getDeviceToken has passed shouldInit; a pass-through message before that is dropped.
 */
public class XiaoMiMessageReceiver extends PushMessageReceiver {
    private String mRegId;
    private String mTopic;
    private String mAlias;
    private String mAccount;
    private String mStartTime;
    private String mEndTime;


    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        Message msg = Message.obtain();
        msg.what = MessageType.PASS_THROUGH.getCode();
        msg.obj = message.getContent();
        if (XiaoMiPush.getHandler() != null) {
            XiaoMiPush.getHandler().handleMessage(msg);
        }
    }


    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        // Result code 0 marks success, and the first command argument is passed on as the device
        // token. Any other code is sent as REGISTER_FAILED, which rejects the saved call.
        if (message.getResultCode() == 0L) {
            Message msg = Message.obtain();
            msg.what = MessageType.REGISTER.getCode();
            msg.obj = message.getCommandArguments().get(0);
            XiaoMiPush.getHandler().handleMessage(msg);
        } else {
            Message msg = Message.obtain();
            msg.what = MessageType.REGISTER_FAILED.getCode();
            XiaoMiPush.getHandler().handleMessage(msg);
        }
    }

    private static String getSimpleDate() {
        SimpleDateFormat format = new SimpleDateFormat("MM-dd hh:mm:ss");
        return format.format(new Date());
    }
}

/*
 * Creates a location notification channel and builds notifications on it, for Android 8.0 and
 * later only; GeolocationPlugin constructs it behind that version check. The constructor creates
 * the channel at once, so getAndroidChannelNotification can name the same package-based channel
 * id; the system manager is fetched lazily and cached.
 */
package cn.telvavio.plugins.geolocation;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

public class NotificationUtils extends ContextWrapper {
    private NotificationManager mManager;

    public NotificationUtils(Context base) {
        super(base);
        createChannels();
    }

    public void createChannels() {
        // The channel id is the package name plus a fixed suffix, matching
        // getAndroidChannelNotification; creating a channel whose id already exists makes no
        // duplicate, so building this class on each watch is fine.
        NotificationChannel mChannel = new NotificationChannel(getPackageName() + ".location", getApplicationInfo().loadLabel(getPackageManager()) + "定位", NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.enableLights(true);
        mChannel.enableVibration(true);
        mChannel.setLightColor(Color.GREEN);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getManager().createNotificationChannel(mChannel);
    }

    private NotificationManager getManager() {
        if (mManager == null)
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        return mManager;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public Notification.Builder getAndroidChannelNotification(String title, String content) {
        return new Notification.Builder(getApplicationContext(), getPackageName() + ".location")
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(getApplicationContext().getResources().getIdentifier("ic_launcher", "drawable", getPackageName()))
                .setAutoCancel(true);
    }
}

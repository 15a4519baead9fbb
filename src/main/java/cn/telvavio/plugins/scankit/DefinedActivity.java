/*
 * Hosts a Scan Kit RemoteView as the whole screen and forwards each activity lifecycle step to it,
 * so the view runs and releases its camera along with the activity.
 */
package cn.telvavio.plugins.scankit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.hms.hmsscankit.RemoteView;

/**
 * Scans with Scan Kit's customized view. The first code read goes back as the HmsScan extra
 * "scanResult" with RESULT_OK; back cancels.
 */
public class DefinedActivity extends Activity {
    private RemoteView remoteView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        remoteView = new RemoteView.Builder().setContext(this).build();
        remoteView.setOnResultCallback(result -> {
            // The callback can fire again for later frames before the activity is gone, and the
            // isFinishing check keeps only the first result. A null or empty array is ignored, so
            // scanning simply goes on.
            if (result != null && result.length > 0 && !isFinishing()) {
                setResult(RESULT_OK, new Intent().putExtra("scanResult", result[0]));
                finish();
            }
        });
        remoteView.onCreate(savedInstanceState);
        setContentView(remoteView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        remoteView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        remoteView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        remoteView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        remoteView.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        remoteView.onDestroy();
    }
}

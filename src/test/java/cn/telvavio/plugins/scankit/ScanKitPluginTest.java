/*
 * Runs the ScanKit plugin's scan end to end. It covers the permission prompt and its denial, a
 * real decode by showing a QR code to the camera behind DefinedActivity's RemoteView, and a cancel
 * by back press. Robolectric doesn't run started activities, so DefinedActivity is built from the
 * intent MainActivity started, and its result is handed back with receiveResult.
 */
package cn.telvavio.plugins.scankit;

import static cn.telvavio.BridgeDriver.error;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;

import cn.telvavio.BridgeDriver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanKitPluginTest {
    private final BridgeDriver app = new BridgeDriver();

    @Test
    public void scanAnswersTheCodeThatTheCameraShows() throws Exception {
        app.send("ScanKit", "scan", "{}");
        app.drain();
        assertArrayEquals("Android 13 and later never grant storage", new String[] { Manifest.permission.CAMERA },
                shadowOf(app.activity).peekNextStartedActivityForResult().intent
                        .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        assertTrue(app.answerPermissions(false));
        // Denial rejects with one message that covers both camera and storage.
        assertEquals("使用相机的许可被拒 或 读取存储的许可被拒", error(app.drain().get(0)));

        app.send("ScanKit", "scan", "{}");
        app.drain();
        assertTrue(app.answerPermissions(true));
        DefinedActivity scanner = startScanner();
        // The camera sits in a private field of the RemoteView and is reached by reflection, so a
        // preview frame can be fed to it.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "remoteView"), "camera");
        shadowOf(camera).invokePreviewCallback(frame(camera, "STATION-S01 PM2.5"));
        JSONObject answer = finish(scanner);
        assertEquals("STATION-S01 PM2.5", answer.getJSONObject("data").getString("value"));

        app.send("ScanKit", "scan", "{}");
        app.drain();
        // The third scan opens the scanner with no dialog, because camera permission was granted
        // earlier.
        scanner = startScanner();
        // Back finishes the scanner without setting a result, and the plugin answers that as a
        // failed scan.
        scanner.onBackPressed();
        assertEquals("扫码失败", error(finish(scanner)));
    }

    /**
     * Checks that the pending start targets DefinedActivity and builds that activity from the same
     * intent, so it sees the same extras.
     */
    private DefinedActivity startScanner() {
        ShadowActivity.IntentForResult started = shadowOf(app.activity).peekNextStartedActivityForResult();
        assertEquals(DefinedActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(DefinedActivity.class, started.intent).setup().get();
    }

    /** Hands the scanner's result back to MainActivity, as the system does, and returns the answer. */
    private JSONObject finish(DefinedActivity scanner) {
        // The scanner must already be finishing, whether after a read or after back.
        assertTrue(scanner.isFinishing());
        ShadowActivity main = shadowOf(app.activity);
        // Popping MainActivity's pending start lets the result be matched to the request it was
        // started with.
        main.receiveResult(main.getNextStartedActivityForResult().intent,
                shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return app.drain().get(0);
    }

    /** An NV21 preview frame of the camera's size showing text as a QR code. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int side = Math.min(size.width, size.height);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (x < side && y < side && code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }
}

// Stand-in for Huawei Scan Kit's customized view (Scan Kit, its camera handling and decoder can't
// be had here). It shows the preview of android.hardware.Camera (the device) and decodes each
// preview frame (NV21) with ZXing, calling back with the HmsScan of each code that it reads. The
// camera is held from onStart to onStop; the preview runs while the view's surface exists.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.huawei.hms.ml.scan.HmsScan;

import java.io.IOException;

public class RemoteView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final SurfaceView preview;
    private final MultiFormatReader reader = new MultiFormatReader();
    private OnResultCallback callback;
    private Camera camera;
    private Camera.Size size;

    private RemoteView(Activity activity) {
        super(activity);
        preview = new SurfaceView(activity);
        preview.getHolder().addCallback(this);
        addView(preview);
    }

    public static class Builder {
        private Activity activity;

        public Builder setContext(Activity activity) {
            this.activity = activity;
            return this;
        }

        public RemoteView build() {
            return new RemoteView(activity);
        }
    }

    public void setOnResultCallback(OnResultCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
        camera = Camera.open();
        size = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
        camera.setPreviewCallback(null);
        camera.release();
        camera = null;
    }

    public void onDestroy() {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        PlanarYUVLuminanceSource frame = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(frame))).getText();
            callback.onResult(new HmsScan[] { new HmsScan(text) });
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
    }
}

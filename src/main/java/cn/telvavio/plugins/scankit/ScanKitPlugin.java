/*
 * Runs a barcode scan for JavaScript callers: scan checks the camera permission group picked by
 * alias, requests it if needed and continues in completeScan, then callScan opens DefinedActivity
 * and scanResult turns its result into a resolved or rejected call. The same alias is read before
 * and after the permission prompt, so both checks cover the same permissions.
 */
package cn.telvavio.plugins.scankit;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.huawei.hms.ml.scan.HmsScan;

@CapacitorPlugin(
    name = "ScanKit",
    permissions = {
        @Permission(alias = ScanKitPlugin.CAMERA_REQ_CODE, strings = { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE }),
        @Permission(alias = ScanKitPlugin.CAMERA, strings = { Manifest.permission.CAMERA })
    },
    requestCodes = 101
)
public class ScanKitPlugin extends Plugin {
    static final String CAMERA_REQ_CODE = "cameraReqCode";
    static final String CAMERA = "camera";

    // Android 13 and later never grant READ_EXTERNAL_STORAGE to an app that targets them, so there
    // the camera is asked for alone.
    private final String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? CAMERA : CAMERA_REQ_CODE;

    @PluginMethod
    public void scan(PluginCall call) {
        // Any state other than GRANTED, including one not yet asked, starts a request; the call is
        // kept and handed to completeScan by its name, so renaming that method breaks the
        // callback.
        if (getPermissionState(alias) != PermissionState.GRANTED) {
            requestPermissionForAlias(alias, call, "completeScan");
        } else {
            callScan(call);
        }
    }

    @PermissionCallback
    private void completeScan(PluginCall call) {
        // Checked again because the user may refuse the prompt.
        if (getPermissionState(alias) == PermissionState.GRANTED) {
            callScan(call);
        } else {
            call.reject("使用相机的许可被拒 或 读取存储的许可被拒");
        }
    }

    private void callScan(PluginCall call) {
        // "scanResult" must match the callback method's name, since the activity's result is
        // delivered there rather than here.
        startActivityForResult(call, new Intent(getContext(), DefinedActivity.class), "scanResult");
    }

    @ActivityCallback
    private void scanResult(PluginCall call, ActivityResult result) {
        Log.i("MORROW", "scanResult: " + result);
        // A cancelled or other non-OK result, and an OK result without the extra, all fall through
        // to the rejection below.
        if (result.getResultCode() == Activity.RESULT_OK) {
            HmsScan hmsScan = result.getData().getParcelableExtra("scanResult");
            if (hmsScan != null) {
                JSObject ret = new JSObject();
                // The caller receives an object whose value field holds the scan's original value.
                ret.put("value", hmsScan.getOriginalValue());
                call.resolve(ret);
                return;
            }
        }
        call.reject("扫码失败");
    }
}

/*
 * Places a phone call straight away from a number sent by the web side, through a Capacitor
 * method. call() rejects a missing number, then either asks for CALL_PHONE under the alias and
 * resumes in completeCallPhone once the user answers, or goes directly to callPhone, which fires
 * the intent and resolves.
 */
package cn.telvavio.plugins.dial;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
  name = "Dial",
  permissions = {
    @Permission(
      alias = DialPlugin.alias,
      strings = {
        Manifest.permission.CALL_PHONE
      }
    )
  }
)
public class DialPlugin extends Plugin {
    // Ties the permission group declared in the annotation to the runtime checks below, so both
    // places must use this one value.
    static final String alias = "callphone";

    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    public void call(PluginCall call) {
        String telNo = call.getString("phone");
        if (telNo == null) {
            call.reject("必须提供电话号码");
            return;
        }
        if (getPermissionState(alias) != PermissionState.GRANTED) {
            // The bridge hands the same call to completeCallPhone by method name after the prompt;
            // renaming that method breaks the link.
            requestPermissionForAlias(alias, call, "completeCallPhone");
        } else {
            callPhone(call);
        }
    }

    @PermissionCallback
    private void completeCallPhone(PluginCall call) {
        if (getPermissionState(alias) == PermissionState.GRANTED) {
            callPhone(call);
        } else {
            call.reject("直接拨打电话的许可被拒绝");
        }
    }

    private void callPhone(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        // A null phone was already rejected in call(). ACTION_CALL dials at once
        // without a dialer screen, which is why CALL_PHONE is needed.
        intent.setData(Uri.parse("tel:" + call.getString("phone")));
        getActivity().startActivity(intent);
        call.resolve();
    }
}

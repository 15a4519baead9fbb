/*
 * Gives a test one handle on a running app. Construction starts MainActivity through Robolectric's
 * full lifecycle, finds the bridge's JavaScript interface and drains the startup work. Tests then
 * send messages and call drain, or call and next, which wrap it, to run the plugin thread and the
 * main looper and collect the fromNative answers. They use answerPermissions to settle prompts. An
 * answer is noticed when the WebView shadow's last evaluated script changes, so drain checks for
 * one after every single task.
 */
package cn.telvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity under Robolectric and drives the real Capacitor bridge as the WebView's
 * JavaScript does: messages go to the "androidBridge" interface, answers come back as
 * window.Capacitor.fromNative(...) evaluated in the WebView.
 */
public class BridgeDriver {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final Bridge bridge;
    private final ShadowWebView webView;
    private final MessageHandler androidBridge;
    /**
     * This is the script last turned into an answer. It is compared by identity, not equals, so a
     * repeated answer with the same text still counts as long as it is a new String.
     */
    private String lastJs;
    /**
     * Callback ids count up from 1 for each driver, so every send in a test gets a distinct id,
     * and answers carry that id back.
     */
    private int nextCallbackId = 1;

    public BridgeDriver() {
        this(new Intent());
    }

    public BridgeDriver(Intent intent) {
        // setup() drives create, start and resume, so the bridge and its WebView exist before they
        // are read below.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        webView = shadowOf(bridge.getWebView());
        androidBridge = (MessageHandler) webView.getJavascriptInterface("androidBridge");
        assertNotNull("androidBridge", androidBridge);
        // Startup can leave plugin-thread and main-looper tasks queued. Draining them here, and
        // dropping whatever they answer, keeps that output out of a test's first drain.
        drain();
    }

    /** Posts {"pluginId","methodName","options"} with a new callbackId, which it returns. */
    public String send(JSONObject message) throws JSONException {
        String callbackId = String.valueOf(nextCallbackId++);
        message.put("callbackId", callbackId);
        // An absent options is filled with {}, so the plugin reads an empty object rather than
        // none.
        if (!message.has("options")) {
            message.put("options", new JSONObject());
        }
        // This is the entry that native-bridge.js calls. The plugin's answer turns up only in a
        // later drain, not on return from here.
        androidBridge.postMessage(message.toString());
        return callbackId;
    }

    public String send(String pluginId, String methodName, String options) throws JSONException {
        return send(new JSONObject().put("pluginId", pluginId).put("methodName", methodName)
                .put("options", new JSONObject(options)));
    }

    /** Runs the plugin thread and the main looper until both are idle; returns the answers sent. */
    public List<JSONObject> drain() {
        List<JSONObject> answers = new ArrayList<>();
        // The shadow keeps only the most recently evaluated script. Running the looper to idle in
        // one go would therefore lose every answer but the last, so tasks are run one at a time.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            // Plugin work can post to the main looper, and main tasks can post back to the plugin
            // thread. The loop therefore alternates until a full pass leaves the main looper idle.
            // For example, a permission result runs on main, the plugin resolves on its thread,
            // and the answer's evaluation is posted to main again.
            awaitPluginThread();
            while (!main.isIdle()) {
                main.runOneTask();
                String js = webView.getLastEvaluatedJavascript();
                if (js != null && js != lastJs) {
                    lastJs = js;
                    answers.add(parse(js));
                }
            }
            awaitPluginThread();
        } while (!main.isIdle());
        return answers;
    }

    /** Sends one message and returns its only answer. */
    public JSONObject call(String pluginId, String methodName, String options) throws JSONException {
        send(pluginId, methodName, options);
        List<JSONObject> answers = drain();
        // Asserting exactly one answer catches both a missing answer and a stray extra one
        // produced in the same drain, and prints them all on failure.
        assertEquals(answers.toString(), 1, answers.size());
        return answers.get(0);
    }

    /** Waits up to 10 s for the next answer, also one sent from a thread of the plugin's own. */
    public JSONObject next() throws InterruptedException {
        // There are 1000 rounds with a 10 ms sleep each, about 10 s in all. drain doesn't drive a
        // thread the plugin owns, so the loop keeps draining while real time passes for that
        // thread to post its answer.
        for (int i = 0; i < 1000; i++) {
            List<JSONObject> answers = drain();
            if (!answers.isEmpty()) {
                return answers.get(0);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer");
    }

    /** Answers the permission dialog that a plugin opened, as the user would; false when none is open. */
    public boolean answerPermissions(boolean grant) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult dialog = shadow.peekNextStartedActivityForResult();
        // The platform's permission request is an activity started for result with this action, so
        // only that is taken as the dialog. Any other pending start stays queued for the test to
        // inspect.
        if (dialog == null || !"android.content.pm.action.REQUEST_PERMISSIONS".equals(dialog.intent.getAction())) {
            return false;
        }
        // Both queues of started activities are popped. Later getNextStartedActivity checks, such
        // as the one for the dial intent, then see the activities that come after the dialog, not
        // the dialog.
        shadow.getNextStartedActivityForResult();
        shadow.getNextStartedActivity(); // the same dialog, the last one started
        String[] names = dialog.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // When granting, the app's permission state is changed too, so a later check of the
            // granted state agrees with the result arrays.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        // receiveResult goes through the activity's result dispatch to whatever requested the
        // permissions, shaped as the system's own reply with the names and one result per name.
        shadow.receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return true;
    }

    /** The message of an answer that rejected. */
    public static String error(JSONObject answer) throws JSONException {
        // Confirms that the answer really rejected before reading error.message, so an unexpected
        // resolve fails with the whole answer printed.
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private void awaitPluginThread() {
        // bridge.execute queues the countdown behind everything already on the plugin thread. Once
        // it runs, all earlier plugin work has finished, and ten seconds without it fails the
        // test.
        CountDownLatch latch = new CountDownLatch(1);
        bridge.execute(latch::countDown);
        try {
            assertTrue("plugin thread stuck", latch.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Strips the window.Capacitor.fromNative( ... ) wrapper from an evaluated script and parses
     * the JSON inside. Any other script fails the test, and the script is shown.
     */
    private static JSONObject parse(String js) {
        String prefix = "window.Capacitor.fromNative(";
        assertTrue(js, js.startsWith(prefix) && js.endsWith(")"));
        try {
            return new JSONObject(js.substring(prefix.length(), js.length() - 1));
        } catch (JSONException e) {
            throw new AssertionError(js, e);
        }
    }
}

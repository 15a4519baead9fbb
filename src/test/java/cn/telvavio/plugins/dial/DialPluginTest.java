/*
 * Checks the Dial plugin's call method. It asks for a permission on first use and, once that is
 * granted, starts an ACTION_CALL intent with a tel: URI; it asks no more after that. It rejects
 * when the phone is missing or the permission is denied.
 */
package cn.telvavio.plugins.dial;

import static cn.telvavio.BridgeDriver.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.telvavio.BridgeDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialPluginTest {
    private final BridgeDriver app = new BridgeDriver();

    @Test
    public void callAsksForCallPhoneThenDials() throws Exception {
        app.send("Dial", "call", "{\"phone\":\"10086\"}");
        // There is no answer yet, because the call waits on the permission dialog.
        assertEquals(0, app.drain().size());
        assertTrue(app.answerPermissions(true));
        assertTrue(app.drain().get(0).getBoolean("success"));
        Intent dial = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("android.intent.action.CALL", dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        assertTrue(app.call("Dial", "call", "{\"phone\":\"95588\"}").getBoolean("success"));
        // The permission is already granted this time, so no dialog opens and the call resolves
        // within one drain.
        assertFalse(app.answerPermissions(true));
        assertEquals("tel:95588", shadowOf(app.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void callRejectsWithoutPhoneOrPermission() throws Exception {
        assertEquals("必须提供电话号码", error(app.call("Dial", "call", "{}")));

        app.send("Dial", "call", "{\"phone\":\"10086\"}");
        app.drain();
        assertTrue(app.answerPermissions(false));
        assertEquals("直接拨打电话的许可被拒绝", error(app.drain().get(0)));
        // A denial must start no call intent at all.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }
}

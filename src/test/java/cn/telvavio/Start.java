/*
 * Replays a file of bridge messages against a live app and prints a transcript, with each sent
 * line after "> " and each answer after "< ". Blank lines are skipped, and every call is fully
 * settled before the next is sent.
 */
package cn.telvavio;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: MainActivity with the four plugins, sent the plugin calls of
 * the JSON-lines file named by -Dcalls, each as native-bridge.js posts it. Each answer that the
 * bridge sends back to the WebView is printed; a permission prompt is allowed, as the user would.
 * Run by: mvn test -Dtest=Start -Dcalls=FILE (the name keeps it out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        BridgeDriver app = new BridgeDriver();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            app.send(new JSONObject(line));
            // Granting a prompt can produce answers and further prompts, so draining repeats until
            // answerPermissions finds no dialog. Answers that a plugin's own thread sends later
            // are not waited for.
            do {
                app.drain().forEach(answer -> System.out.println("< " + answer));
            } while (app.answerPermissions(true));
        }
    }
}

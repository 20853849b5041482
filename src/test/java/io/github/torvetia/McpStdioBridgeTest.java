/*
 * Runs the bridge script as a real child process against a ScriptMcp whose local socket is
 * forwarded to a loopback port by ForwardedLocalServerSocket, with LoopbackLocalSocket as the
 * client side. Two requests are written to the bridge's stdin and its stdout is checked for one
 * reply line each. The test thread pumps the main looper while the process runs, because the
 * server is built on a main-looper Handler.
 */
package io.github.torvetia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * tools/mcp_stdio.py, run as the settings page's ADB connection tells a user to run it, relays a
 * stdio client's lines to the module's local-socket server and its replies back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ForwardedLocalServerSocket.class, LoopbackLocalSocket.class})
public class McpStdioBridgeTest {
    @Test
    public void theBridgeRelaysAStdioClientToTheLocalSocket() throws Exception {
        ScriptStore store = new ScriptStore(RuntimeEnvironment.getApplication());
        ScriptMcp mcp = new ScriptMcp(new Handler(Looper.getMainLooper()), McpServiceTest.NO_SCRIPTS, null,
                new ScriptMcp.SettingsStore() {
                    @Override public McpSettings load() { return store.mcpSettings(); }
                    @Override public void save(McpSettings settings) { store.saveMcpSettings(settings); }
                }, null);
        try {
            mcp.start();
            // The page's command, with the port this forward stand-in listens on.
            String[] command = mcp.connection().split("\n")[1].replace("18765", String.valueOf(ForwardedLocalServerSocket.port)).split(" ");
            // The working directory is the project directory, so a relative script path resolves.
            // stderr is inherited so that bridge errors appear in the test output.
            Process bridge = new ProcessBuilder(command).directory(new File(System.getProperty("user.dir")))
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // Closing stdin after the two lines ends the bridge's input, which lets it exit and
            // the wait loop below finish.
            try (OutputStream stdin = bridge.getOutputStream()) {
                stdin.write(("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{}}\n"
                        + "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}\n").getBytes(StandardCharsets.UTF_8));
            }
            while (bridge.isAlive()) {
                shadowOf(Looper.getMainLooper()).idle();
                // The wait is bounded at 5 ms, so the looper keeps being idled between checks and
                // the server can answer while the bridge waits.
                bridge.waitFor(5, TimeUnit.MILLISECONDS);
            }
            String[] lines = new String(bridge.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n");
            assertEquals(0, bridge.exitValue());
            assertEquals("torvetia", new JSONObject(lines[0]).getJSONObject("result").getJSONObject("serverInfo").getString("name"));
            assertEquals("script_handlers", new JSONObject(lines[1]).getJSONObject("result").getJSONArray("tools")
                    .getJSONObject(0).getString("name"));
        } finally {
            mcp.close();
        }
    }
}

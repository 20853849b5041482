/*
 * Starts both built-in self tests the way the settings page does and polls them by pumping the
 * main looper. The userscript self test is checked through its private run state, which is read by
 * reflection: its store must hold 13 finished scripts, and its server must answer each page with
 * 200. The ad-block self test's offline group must pass every check. A fixture built from the
 * engine's resources must serve the page and script used by the web group.
 */
package io.github.torvetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The built-in self tests as the settings page starts them: each prepares its scripts from the
 * class path and serves the pages they ask for; the ad-block one also runs its offline group
 * against its own test server through the bundled engine.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfTestTest {
    /**
     * Makes up to seconds × 10 attempts; for example, 60 gives 600 steps, or about a minute. Each
     * step advances the main looper by 100 ms of virtual time and sleeps 100 ms of real time, so
     * both posted tasks and background threads progress. The helper fails with "timed out" if the
     * condition still does not hold.
     */
    private static void await(BooleanSupplier done, int seconds) throws Exception {
        for (int step = 0; step < seconds * 10 && !done.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Looks up only fields declared on the object's own class, not on its superclasses, and opens
     * private ones.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Makes a default GET request and returns its status code; the connection is dropped even if
     * reading the code throws.
     */
    private static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void theUserscriptSelfTestPreparesItsScriptsAndPages() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScriptSelfTest selfTest = new ScriptSelfTest(RuntimeEnvironment.getApplication());
        selfTest.includeSystem(true);
        selfTest.includeSavePicker(true);
        selfTest.includeHeavy(true);
        selfTest.start(activity, EnumSet.of(ScriptSelfTest.Group.ALL), false);
        // Stops waiting once the self test has opened a page or has stopped running; the summary
        // becomes the failure message if nothing was opened.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null || !selfTest.running(), 60);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(selfTest.summary(), opened);
        // The "current" run object owns the store and the test server this run uses.
        Object run = field(selfTest, "current");
        ScriptStore store = (ScriptStore) field(run, "store");
        ScriptTestServer server = (ScriptTestServer) field(run, "server");
        // The first page opened is the server's warmup page.
        assertEquals(server.root + "warmup", opened.getDataString());
        // Every built-in script is stored whole: no placeholder left, no unsupported metadata.
        List<ScriptStore.Entry> scripts = store.all();
        assertEquals(13, scripts.size());
        for (ScriptStore.Entry entry : scripts) {
            // A token such as __X__ left in a source would be an unfilled placeholder.
            assertFalse(entry.script.name, entry.script.source.matches("(?s).*__[A-Z][A-Z_]*__.*"));
            assertTrue(entry.script.name, entry.script.limitations.isEmpty());
        }
        // The frame page needs its query string; the others are plain paths under the server root.
        for (String page : List.of("warmup", "suite", "csp", "csp-site.js", "frame?case=cross&generation=x",
                "json", "xml", "tab", "history", "state")) {
            assertEquals(page, 200, status(server.root + page));
        }
        selfTest.close();
    }

    @Test
    public void theAdBlockSelfTestsOfflineGroupPassesOnItsOwnServer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdBlockEngine.Factory factory = new AdBlockEngine.Factory(RuntimeEnvironment.getApplication());
        AdBlockSelfTest selfTest = new AdBlockSelfTest(RuntimeEnvironment.getApplication(), factory);
        selfTest.start(activity, AdBlockSelfTest.Group.OFFLINE);
        // The offline group may take up to 240 s.
        await(() -> !selfTest.busy(), 240);
        for (String id : List.of("includes", "origins", "update", "rollback", "paths", "offline", "core")) {
            ScriptSelfTest.Result result = selfTest.result(id);
            // Each check's detail text becomes the failure message.
            assertEquals(id + ": " + result.detail, "passed", result.status);
        }
        // The page the web group opens, and its script, come from the fixture.
        AdBlockTestFixture fixture = new AdBlockTestFixture(AdBlockEngine.resource("redirect-selftest.js")
                + "\n" + AdBlockEngine.resource("selftest.js"));
        try (ScriptTestServer server = new ScriptTestServer(fixture)) {
            assertEquals(200, status(server.root + "page"));
            assertEquals(200, status(server.root + "test.js"));
        }
        // The self test is closed before the factory it was built from.
        selfTest.close();
        factory.close();
    }
}

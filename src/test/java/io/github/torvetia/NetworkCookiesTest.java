package io.github.torvetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.chromium.chrome.browser.tab.TabImpl;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** A userscript request's response cookies, filtered for the page and saved in Chrome's tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoopbackLocalSocket.class)
public class NetworkCookiesTest {
    @Test
    public void responseCookiesAreFilteredAndSavedInTheTab() throws Exception {
        Activity window = Robolectric.buildActivity(Activity.class).setup().get();
        TabImpl tab = ChromeStandIn.tab(window, 7);
        ScriptCookies cookies = new ScriptCookies();
        try (ChromeStandIn.DevTools devTools = new ChromeStandIn.DevTools(7,
                (method, params, events) -> new JSONObject().put("success", true))) {
            ScriptNetworkCookies network = new ScriptNetworkCookies(cookies, () -> tab.contents,
                    "https://shop.example.com/", url -> { }, new ScriptNetwork.Cancellation());
            // The save runs off the main thread because it only finishes once the main looper has
            // run what it posted; running it on the test thread would leave nothing to pump the
            // looper.
            CompletableFuture<Void> saved = CompletableFuture.runAsync(() -> {
                try {
                    // The last argument is a deadline on the System.nanoTime clock, ten seconds
                    // from now.
                    network.save("https://api.example.com/x", List.of(
                            "a=1; Path=/; Secure; SameSite=None",
                            "b=2; Domain=evil.com",
                            "c=3; SameSite=None",
                            "d=4; Domain=example.com; HttpOnly"), System.nanoTime() + TimeUnit.SECONDS.toNanos(10));
                } catch (Exception error) {
                    // Checked failures are wrapped so that the future completes exceptionally and
                    // saved.get() rethrows them.
                    throw new IllegalStateException(error);
                }
            });
            // The main looper runs what the request thread posts, in real time.
            while (!saved.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // For a Void future, get() returns null on success and throws if the save failed.
            assertNull(saved.get());
            List<JSONObject> sent = devTools.commands;
            assertEquals(2, sent.size());
            JSONObject first = sent.get(0).getJSONObject("params");
            assertEquals("Network.setCookie", sent.get(0).getString("method"));
            assertEquals("a", first.getString("name"));
            // Cookie a has no Domain attribute, so it takes the request's host, api.example.com,
            // not the page's host.
            assertEquals("api.example.com", first.getString("domain"));
            assertEquals("None", first.getString("sameSite"));
            JSONObject second = sent.get(1).getJSONObject("params");
            // Domain=example.com is sent with a leading dot.
            assertEquals(".example.com", second.getString("domain"));
            assertEquals(true, second.getBoolean("httpOnly"));
        } finally {
            // The cookie store is closed even when an assertion fails.
            cookies.close();
        }
    }
}

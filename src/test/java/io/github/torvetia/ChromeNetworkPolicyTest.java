package io.github.torvetia;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The module's WebRTC and QUIC settings written into Chrome's profile prefs once they exist. */
@RunWith(RobolectricTestRunner.class)
public class ChromeNetworkPolicyTest {
    /** Chrome's pref service for the regular profile, once the profile manager is initialized. */
    private static final class Prefs implements ChromeNetworkPolicy.Backend {
        final Map<String, Object> values = new HashMap<>(Map.of(ChromeNetworkPolicy.QUIC_PREF_KEY, true));
        boolean initialized;
        RuntimeException failure;

        @Override public List<String> missingWebRtcBindings() { return List.of(); }
        @Override public List<String> missingQuicBindings() { return List.of(); }
        @Override public boolean isProfileInitialized() {
            if (failure != null) throw failure;
            return initialized;
        }
        @Override public Object regularProfile() { return this; }
        @Override public Object userPrefs(Object profile) { return values; }
        @Override public String getString(Object prefs, String name) { return (String) values.get(name); }
        @Override public void setString(Object prefs, String name, String value) { values.put(name, value); }
        @Override public boolean getBoolean(Object prefs, String name) { return Boolean.TRUE.equals(values.get(name)); }
        @Override public void setBoolean(Object prefs, String name, boolean value) { values.put(name, value); }
        @Override public void clearPref(Object prefs, String name) { values.put(name, true); }
    }

    @After
    public void reset() {
        ChromeNetworkPolicy.reset();
    }

    @Test
    public void settingsWaitForTheProfileThenLandInItsPrefs() {
        Prefs prefs = new Prefs();
        ChromeNetworkPolicy.installBackendForTest(prefs);
        ScriptStore store = new ScriptStore(RuntimeEnvironment.getApplication());
        store.setWebRtcBlocked(true);
        store.setQuicDisabled(true);
        ChromeNetworkPolicy.sync(store);
        assertEquals(ChromeNetworkPolicy.State.PENDING, ChromeNetworkPolicy.webRtcState());

        // Chrome's page hook resyncs while a setting still waits for the profile.
        prefs.initialized = true;
        ChromeNetworkPolicy.syncIfPending(store);
        assertEquals(ChromeNetworkPolicy.State.ACTIVE, ChromeNetworkPolicy.webRtcState());
        assertEquals(ChromeNetworkPolicy.WEBRTC_DISABLE_NON_PROXIED_UDP, prefs.values.get(ChromeNetworkPolicy.WEBRTC_PREF_KEY));
        assertEquals(false, prefs.values.get(ChromeNetworkPolicy.QUIC_PREF_KEY));

        // Turning QUIC blocking off clears Chrome's pref again.
        store.setQuicDisabled(false);
        ChromeNetworkPolicy.sync(store);
        assertEquals(true, prefs.values.get(ChromeNetworkPolicy.QUIC_PREF_KEY));
        assertEquals(ChromeNetworkPolicy.State.ACTIVE, ChromeNetworkPolicy.quicState());
    }

    @Test
    public void aProfileCheckThatThrowsWaitsForTheNextProfile() {
        Prefs prefs = new Prefs();
        prefs.failure = new IllegalStateException("profile manager not ready");
        ChromeNetworkPolicy.installBackendForTest(prefs);
        ScriptStore store = new ScriptStore(RuntimeEnvironment.getApplication());
        store.setQuicDisabled(true);
        ChromeNetworkPolicy.sync(store);
        assertEquals(ChromeNetworkPolicy.State.PENDING, ChromeNetworkPolicy.quicState());

        prefs.failure = null;
        prefs.initialized = true;
        ChromeNetworkPolicy.syncIfPending(store);
        assertEquals(false, prefs.values.get(ChromeNetworkPolicy.QUIC_PREF_KEY));
    }
}

package io.github.torvetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start as the framework makes it reaches initializeHost and leaves the loader hook waiting. */
@RunWith(RobolectricTestRunner.class)
public class ModuleStartTest {
    @Test
    public void attachBuildsTheHostAndWaitsForChromesClass() throws Throwable {
        ModuleStart.Started started = ModuleStart.launch();
        assertNotNull(started.field("store"));
        ScriptEngine userscripts = (ScriptEngine) started.field("userscripts");
        assertNotNull(userscripts);
        assertNotNull(started.field("adblock"));
        assertNotNull(started.field("selfTest"));
        assertEquals(started.chrome(), started.field("application"));
        // The attach hook removed itself after its one call; the loader hook waits for the class.
        assertEquals(null, started.field("attachHook"));
        assertEquals(HookStatus.Health.DONE, HookStatus.entry("attach").health);
        assertEquals(HookStatus.Health.PENDING, HookStatus.entry("loader").health);
        assertTrue(started.framework().logLines().contains("Torvetia: WAITING_FOR_SPLIT_CLASS"));
        userscripts.close();
    }
}

/*
 * Checks that entries and the recording flag written through one ModuleLog are read back by a
 * second ModuleLog attached to a new ModuleLogStore on the same application. Each failure handler
 * rethrows what it receives, so a storage failure reported to it becomes an exception in the test.
 */
package io.github.torvetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModuleLogStoreTest {
    @Test
    public void logSurvivesClosingAndReopeningItsStore() throws Exception {
        ModuleLog first = new ModuleLog();
        first.attach(new ModuleLogStore(RuntimeEnvironment.getApplication()), failure -> {
            throw failure;
        });
        // Recording is switched on before logging, and the second log is expected to read it back
        // as on.
        first.recording(true);
        first.event(ModuleLog.Source.ADBLOCK, "订阅已更新", "完成", "3 条规则");
        first.error(ModuleLog.Source.SCRIPT, "demo", "脚本失败", "TypeError", 2);
        // The first log is closed before the second one attaches to a fresh store.
        first.close();

        ModuleLog second = new ModuleLog();
        second.attach(new ModuleLogStore(RuntimeEnvironment.getApplication()), failure -> {
            throw failure;
        });
        // The history may fill in asynchronously, so the rows are polled for instead of read once.
        List<ModuleLog.Saved> rows = awaitRows(second, 2);
        assertTrue(second.recording());
        assertEquals(ModuleLog.Kind.EVENT, rows.get(0).kind());
        assertEquals("订阅已更新", rows.get(0).entry().title());
        assertEquals("3 条规则", rows.get(0).entry().details());
        assertEquals(ModuleLog.Source.ADBLOCK, rows.get(0).entry().source());
        assertEquals(ModuleLog.Kind.ERROR, rows.get(1).kind());
        assertEquals("demo", rows.get(1).subject());
        assertEquals(2, rows.get(1).entry().count());
        second.close();
    }

    /**
     * Tries up to 100 times, 50 ms apart, about five seconds. It returns as soon as at least count
     * rows are present; otherwise it returns the last read, so a short list fails the assertions
     * that follow.
     */
    private static List<ModuleLog.Saved> awaitRows(ModuleLog log, int count) throws InterruptedException {
        for (int attempt = 0; attempt < 100; attempt++) {
            List<ModuleLog.Saved> rows = log.history().rows();
            if (rows.size() >= count) return rows;
            Thread.sleep(50);
        }
        return log.history().rows();
    }
}

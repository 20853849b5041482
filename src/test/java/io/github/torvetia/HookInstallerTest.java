package io.github.torvetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import io.github.libxposed.api.StandInFramework;
import io.github.libxposed.api.XposedInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HookInstallerTest {
    public static final class Host {
        final List<String> calls = new ArrayList<>();

        String greet(String name) {
            calls.add(name);
            return "hello " + name;
        }
    }

    @Test
    public void callbacksRunAroundTheHostMethodAndAFailingOneIsUndone() throws Throwable {
        StandInFramework framework = new StandInFramework(new ApplicationInfo());
        HookInstaller.initialize(framework);
        Method greet = Host.class.getDeclaredMethod("greet", String.class);
        Host host = new Host();

        XposedInterface.HookHandle rewrite = HookInstaller.find(Host.class, "greet", String.class,
                new HookInstaller.Callback("menu_build") {
                    @Override protected void beforeCall(HookInstaller.Call call) {
                        call.args[0] = ((String) call.args[0]).toUpperCase();
                    }

                    @Override protected void afterCall(HookInstaller.Call call) {
                        call.setResult(call.getResult() + "!");
                    }
                });
        assertEquals("hello BOB!", framework.invoke(greet, host, "bob"));
        assertEquals(List.of("BOB"), host.calls);
        rewrite.unhook();

        XposedInterface.HookHandle skip = HookInstaller.find(Host.class, "greet", String.class,
                new HookInstaller.Callback("menu_click") {
                    @Override protected void beforeCall(HookInstaller.Call call) {
                        if ("blocked".equals(call.args[0])) call.setResult("skipped");
                    }
                });
        assertEquals("skipped", framework.invoke(greet, host, "blocked"));
        assertEquals(1, host.calls.size());
        skip.unhook();

        HookInstaller.find(Host.class, "greet", String.class, new HookInstaller.Callback("page_info") {
            @Override protected void beforeCall(HookInstaller.Call call) {
                call.args[0] = "changed";
                call.setResult("never");
                throw new IllegalStateException("callback bug");
            }
        });
        // The failed callback's argument change and early result are both undone.
        assertEquals("hello ann", framework.invoke(greet, host, "ann"));
        assertEquals("ann", host.calls.get(1));
        assertTrue(framework.logLines().stream().anyMatch(line -> line.contains("HOOK_CALLBACK id=page_info")));

        HookInstaller.retire();
        framework.invoke(greet, host, "late");
        assertEquals("late", host.calls.get(2));
    }

    @Test
    public void aCallbackMustComeLastAndTypesMustBeClasses() {
        HookInstaller.initialize(new StandInFramework(new ApplicationInfo()));
        for (Object[] args : new Object[][] {{String.class}, {"String", new HookInstaller.Callback("x") { }}}) {
            try {
                HookInstaller.find(Host.class, "greet", args);
                throw new AssertionError("accepted " + List.of(args));
            } catch (IllegalArgumentException expected) {
                assertFalse(expected.getMessage().isEmpty());
            }
        }
    }
}

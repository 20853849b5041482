package io.github.torvetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import io.github.libxposed.api.StandInFramework;
import io.github.libxposed.api.XposedModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts the module as the Xposed framework does, in a stand-in Chrome process: the framework
 * stand-in loads the entry class that META-INF/xposed/java_init.list names, delivers
 * onModuleLoaded for com.android.chrome and onPackageReady, and runs Chrome's Application.attach
 * through the hooks the module registered. It prints the module's log and hook status and stops.
 * Run it with the README's start command; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleStart {
    /** What one start leaves behind. */
    record Started(StandInFramework framework, XposedModule module, Application chrome) {
        Object field(String name) throws Exception {
            Field field = module.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(module);
        }
    }

    static Started launch() throws Throwable {
        Context base = RuntimeEnvironment.getApplication();
        StandInFramework framework = new StandInFramework(base.getApplicationInfo());
        XposedModule module = framework.load(ModuleStart.class.getClassLoader());
        framework.moduleLoaded(module, "com.android.chrome");
        framework.packageReady(module, "com.android.chrome", base.getClassLoader());
        // Chrome's process creates its Application and attaches it to Chrome's own context.
        Context chromeContext = new ContextWrapper(base) {
            @Override public String getPackageName() {
                return "com.android.chrome";
            }
        };
        Application chrome = new Application();
        Method attach = Application.class.getDeclaredMethod("attach", Context.class);
        attach.setAccessible(true);
        framework.invoke(attach, chrome, chromeContext);
        shadowOf(Looper.getMainLooper()).idle();
        return new Started(framework, module, chrome);
    }

    @Test
    public void run() throws Throwable {
        Started started = launch();
        System.out.println("== framework log");
        started.framework().logLines().forEach(System.out::println);
        System.out.println("== module log");
        for (ModuleLog.Saved row : ((ModuleLog) started.field("moduleLog")).history().rows()) {
            System.out.println(row.entry().level().label + " " + row.entry().title() + " " + row.entry().status());
        }
        System.out.println("== hooks: " + HookStatus.summary());
        for (HookStatus.Entry entry : HookStatus.all()) {
            System.out.println(entry.id + " " + entry.state + (entry.error.isEmpty() ? "" : " " + entry.error));
        }
        ((ScriptEngine) started.field("userscripts")).close();
    }
}

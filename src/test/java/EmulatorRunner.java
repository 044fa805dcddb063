import java.io.File;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.Injected;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;

// Runs a test class inside MicroEmulator's MIDlet class loader, where the game's resource reads work.
// All test classes share the one loader, and so the game's static state.
// - The MIDlet loader rewrites the classes it loads and drops their annotations: JUnit reads them on
//   the test class as compiled, and each test runs as the same method of the class that loader made.
// (No @Before or @After: the tests call their set-up themselves.)
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    private static ClassLoader loader;
    private final Class<?> loaded;

    public EmulatorRunner(Class<?> testClass) throws Exception {
        super(testClass);
        // The class JUnit holds keeps the annotations; the copy from the MIDlet loader is the one
        // that runs.
        loaded = load(testClass);
    }

    protected Object createTest() throws Exception {
        // The instance comes from the loaded class, not the one JUnit read.
        return loaded.getConstructor().newInstance();
    }

    protected Statement methodInvoker(FrameworkMethod method, Object test) {
        try {
            // Looked up by name with no parameters, so test methods must be public, take no
            // arguments and have unique names.
            return super.methodInvoker(new FrameworkMethod(loaded.getMethod(method.getName())), test);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronized so runners made at the same time still share one loader.
     */
    private static synchronized Class<?> load(Class<?> testClass) throws Exception {
        if (loader == null) {
            // The headless emulator is started once, before the first loader.
            Headless.main(new String[0]);
            MIDletClassLoader midlet = new MIDletClassLoader(EmulatorRunner.class.getClassLoader());
            // the test classes use JUnit, found by the loader above it
            MIDletClassLoaderConfig delegating = new MIDletClassLoaderConfig();
            // Delegating asks the parent first, so JUnit's classes are shared rather than loaded
            // twice.
            delegating.setDelegationType("delegating");
            midlet.configure(delegating, true);
            midlet.addURL(new File("target/classes").toURI().toURL());
            midlet.addURL(new File("target/test-classes").toURI().toURL());
            // These emulator classes are loaded without rewriting.
            midlet.disableClassPreporcessing(Injected.class);
            midlet.disableClassPreporcessing(MIDletThread.class);
            midlet.disableClassPreporcessing(MIDletTimer.class);
            midlet.disableClassPreporcessing(MIDletTimerTask.class);
            // Resource reads go through this loader, so /bin files are found in target/classes.
            MIDletResourceLoader.classLoader = midlet;
            loader = midlet;
        }
        return loader.loadClass(testClass.getName());
    }
}

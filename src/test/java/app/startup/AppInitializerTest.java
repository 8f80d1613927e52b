/*
 * Tests that AppInitializer runs the startup components named in a manifest-style metadata Bundle.
 * Each Base subclass records its simple name in the shared created list when built, so a test can
 * check the build order. setUp clears that list before every test. One test covers dependency
 * order and caching, and the other covers a dependency cycle and an unknown class name.
 */
package app.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {
    /**
     * Shared by every Base subclass, so it keeps entries across tests until setUp clears it.
     */
    static final List<String> created = new ArrayList<>();

    public static class Base implements Initializer<String> {
        /**
         * Records the order in which components are built, and returns a value tied to the class
         * (Logger gives "Logger!") so a cached result can be told apart.
         */
        @Override public String create(Context context) {
            created.add(getClass().getSimpleName());
            return getClass().getSimpleName() + "!";
        }

        @Override public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.emptyList();
        }
    }

    /**
     * Depends on Settings, so Settings must be created first even though Logger is put into the
     * Bundle first.
     */
    public static class Logger extends Base {
        @Override public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(Settings.class);
        }
    }

    public static class Settings extends Base {
    }

    /**
     * Ping and Pong name each other as dependencies, which builds a two-step cycle.
     */
    public static class Ping extends Base {
        @Override public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(Pong.class);
        }
    }

    public static class Pong extends Base {
        @Override public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(Ping.class);
        }
    }

    private AppInitializer initializer;

    @Before public void setUp() {
        // Clears the static list so entries from an earlier test don't leak into this one's order
        // checks.
        created.clear();
        initializer = new AppInitializer(RuntimeEnvironment.getApplication());
    }

    @Test public void manifestInitializersAreCreatedDependenciesFirstAndOnce() {
        Bundle metaData = new Bundle();
        metaData.putString(Logger.class.getName(), "androidx.startup");
        metaData.putString(Settings.class.getName(), "androidx.startup");
        // This entry's value is not "androidx.startup", and nothing fails on it, so discovery
        // skips it instead of loading the class.
        metaData.putString("some.other.Setting", "value");
        initializer.discoverComponents(metaData);

        // Settings comes before Logger because of the dependency, and each appears once even
        // though both keys name it.
        assertEquals(List.of("Settings", "Logger"), created);
        // A second request returns the instance stored in initialized, and create is not called
        // again, so created stays at 2.
        String again = initializer.initializeComponent(Logger.class, new HashSet<>());
        assertEquals("Logger!", again);
        assertSame(initializer.initialized.get(Logger.class), again);
        assertEquals(2, created.size());
    }

    @Test public void cycleAndUnknownClassFail() {
        Bundle cycle = new Bundle();
        cycle.putString(Ping.class.getName(), "androidx.startup");
        try {
            initializer.discoverComponents(cycle);
            fail();
        } catch (StartupException e) {
            Throwable t = e;
            while (t.getCause() != null) t = t.getCause();
            assertTrue(t.getMessage(), t.getMessage().endsWith("Cycle detected."));
        }
        Bundle unknown = new Bundle();
        unknown.putString("com.example.NoSuchInitializer", "androidx.startup");
        try {
            initializer.discoverComponents(unknown);
            fail();
        } catch (StartupException e) {
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
        // Neither failing discovery built anything, not even part of the Ping/Pong chain.
        assertTrue(created.isEmpty());
    }
}

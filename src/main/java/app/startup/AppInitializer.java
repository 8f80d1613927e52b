/*
 * Creates library components once each, in dependency order, and keeps each result.
 * discoverComponents reads a metadata Bundle whose keys are class names, keeps those whose value
 * equals the startup string resource and that implement Initializer, then runs initializeComponent
 * on each. initializeComponent recurses into dependencies() before calling create(appContext), and
 * caches every result in initialized so later requests reuse it. A single shared AppInitializer
 * comes from getInstance, which uses double-checked locking on lock.
 */
package app.startup;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Trace;

import com.ttvplus.tv.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The singleton class used to initialize and/or configure libraries ie component initializers) in an application.
 * <p>
 * It uses a discovery mechanism to find and execute all component initializers defined in the
 * application {@code AndroidManifest.xml}.
 */

public final class AppInitializer {

    public static final Object lock = new Object();
    public static volatile AppInitializer instance = null;
    public final Context appContext;
    public final HashSet discovered;
    public final HashMap initialized;

    public AppInitializer(Context context) {
        appContext = context.getApplicationContext();
        discovered = new HashSet();
        initialized = new HashMap();
    }

    public static AppInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized(lock) {
                // The second null check inside the lock stops two racing threads from each
                // building an instance; the volatile field makes the finished instance visible to
                // all threads. Once it exists, the context passed to later calls is ignored.
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    public final void discoverComponents(Bundle bundle) {
        String startup = appContext.getString(R.string.androidx_startup);
        // The string resource is read before the null check, so it is read even when the bundle is
        // null and nothing is discovered.
        if (bundle == null) {
            return;
        }

        try {
            // A single in-progress set is shared by every top-level call in this pass, so cycle
            // tracking covers the whole dependency graph.
            HashSet result = new HashSet();
            for (String key : bundle.keySet()) {
                String value = bundle.getString(key, null);
                if (startup.equals(value)) {
                    Class<?> clazz = Class.forName(key);
                    // Matching classes that don't implement Initializer are skipped silently, but
                    // a key that names no loadable class ends discovery with StartupException.
                    if (Initializer.class.isAssignableFrom(clazz)) {
                        discovered.add(clazz);
                    }

                }
            }

            for (Object clazz : discovered) {
                initializeComponent((Class) clazz, result);
            }

        } catch (ClassNotFoundException e) {
            throw new StartupException(e);
        }
    }

    public final <T> T initializeComponent(Class<? extends Initializer<?>> clazz, Set<Class<?>> set) {
        Object result;
        boolean traceEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Trace.isEnabled();

        try {
            if (traceEnabled) {
                Trace.beginSection(clazz.getSimpleName());
            }

            // The set holds the classes now being built on the current recursion path. For
            // example, if A depends on B and B depends on A, the set is {A, B} when A is requested
            // again, so this throws, and the error reaches the caller wrapped in StartupException.
            if (set.contains(clazz)) {
                throw new IllegalStateException(String.format("Cannot initialize %s. Cycle detected.", clazz.getName()));
            }

            if (!initialized.containsKey(clazz)) {
                set.add(clazz);

                try {
                    Initializer initializer = clazz.getDeclaredConstructor().newInstance();

                    List componentList = initializer.dependencies();
                    if (!componentList.isEmpty()) {
                        for (Object componentClass : componentList) {
                            if (!initialized.containsKey(componentClass)) {
                                initializeComponent((Class) componentClass, set);
                            }
                        }
                    }

                    result = initializer.create(appContext);
                    // The class leaves the in-progress set only after create succeeds. A shared
                    // dependency is therefore not taken for a cycle: if A needs B and C and both
                    // need D, then D is built once and C finds it in initialized.
                    set.remove(clazz);
                    initialized.put(clazz, result);
                } catch (Throwable exception) {
                    throw new StartupException(exception);
                }
            } else {
                // A class that was already built returns its cached result, and create is not
                // called again.
                result = initialized.get(clazz);
            }
        } finally {
            Trace.endSection();
        }

        return (T) result;
    }
}

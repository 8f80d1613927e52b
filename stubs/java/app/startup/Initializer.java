// Stands in for the AndroidX App Startup library's Initializer interface (androidx.startup.Initializer).
package app.startup;

import android.content.Context;

import java.util.List;

/** A component that AppInitializer creates once, after the components it depends on. */
public interface Initializer<T> {
    T create(Context context);

    List<Class<? extends Initializer<?>>> dependencies();
}

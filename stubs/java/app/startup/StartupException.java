// Stands in for the AndroidX App Startup library's StartupException.
package app.startup;

/** Thrown when a component cannot be discovered or created. */
public final class StartupException extends RuntimeException {
    public StartupException(String message) {
        super(message);
    }

    public StartupException(Throwable cause) {
        super(cause);
    }
}

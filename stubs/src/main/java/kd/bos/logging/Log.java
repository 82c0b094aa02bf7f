// Stand-in for the host platform's Log.
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable error);

    void error(String message, Throwable error);

    boolean isInfoEnabled();

    /** Debug output is off. */
    default boolean isDebugEnabled() {
        return false;
    }
}

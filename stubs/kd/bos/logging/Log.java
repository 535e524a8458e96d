// Stand-in for the host platform's kd.bos.logging.Log.
package kd.bos.logging;

/**
 * This stub has no debug methods, unlike the platform's Log.
 */
public interface Log {

    void info(String message);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(String message, Throwable t);
}

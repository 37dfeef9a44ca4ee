/* Stand-in of the host platform: gives a log per class. */
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return new Log(cls);
    }
}

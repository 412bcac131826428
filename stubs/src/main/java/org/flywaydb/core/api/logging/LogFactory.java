// Stand-in for the host's log factory: logs to the console, debug only with -X.
package org.flywaydb.core.api.logging;

public class LogFactory {
    private static boolean debug;

    public static void setDebug(boolean debug) {
        LogFactory.debug = debug;
    }

    /**
     * This ignores the class and always writes to the console; Flyway picks a logging library,
     * such as SLF4J, when one is present.
     */
    public static Log getLog(Class<?> type) {
        return new Log() {
            public boolean isDebugEnabled() {
                return debug;
            }

            public void debug(String message) {
                if (debug) {
                    System.out.println("DEBUG: " + message);
                }
            }

            public void info(String message) {
                System.out.println(message);
            }

            public void warn(String message) {
                System.out.println("WARNING: " + message);
            }

            public void error(String message) {
                System.err.println("ERROR: " + message);
            }
        };
    }
}

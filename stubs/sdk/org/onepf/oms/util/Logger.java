// Stand-in for OpenIAB's Logger: the switch for the billing library's own log lines.
package org.onepf.oms.util;

public class Logger {

    private static boolean loggable = false;

    public static void setLoggable(boolean isLoggable) {
        loggable = isLoggable;
    }
}

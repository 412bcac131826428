// Stand-in for the host's string helpers.
package org.flywaydb.core.internal.util;

public class StringUtils {
    public static boolean hasText(String s) {
        return s != null && !s.isBlank();
    }

    public static String pluralizeSuffix(int count) {
        return count == 1 ? "" : "s";
    }
}

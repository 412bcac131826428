// Stand-in for the host's class helpers.
package org.flywaydb.core.internal.util;

import java.io.File;

public class ClassUtils {
    /**
     * The folder that holds the jar or classes folder the class was loaded from.
     */
    public static String getInstallDir(Class<?> type) {
        try {
            return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        } catch (Exception e) {
            return "";
        }
    }
}

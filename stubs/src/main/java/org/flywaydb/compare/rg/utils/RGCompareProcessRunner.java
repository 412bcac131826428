// Stand-in for the compare CLI locator: the RGCOMPARE_PATH environment variable (or the rgcompare.path
// system property), else "rgcompare" on the PATH.
package org.flywaydb.compare.rg.utils;

import java.io.File;

import org.flywaydb.core.api.FlywayException;

public class RGCompareProcessRunner {
    public static String getRgComparePath() {
        String configured = System.getProperty("rgcompare.path", System.getenv("RGCOMPARE_PATH"));
        if (configured != null && !configured.isBlank()) {
            return configured;
        }
        for (String folder : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            File candidate = new File(folder, "rgcompare");
            if (candidate.canExecute()) {
                return candidate.getAbsolutePath();
            }
        }
        throw new FlywayException("The compare CLI was not found: set RGCOMPARE_PATH or put rgcompare on the PATH");
    }
}

// Stand-in for the compare CLI helper that finds a default file (a filter or rules file) in the working folder.
package org.flywaydb.compare.rg.utils;

import java.io.File;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.configuration.ConfigUtils;

public class RGCompareDefaultFileUtils {
    public static String findDefaultFile(Configuration configuration, String filename) {
        File file = new File(ConfigUtils.getFilenameWithWorkingDirectory(filename, configuration));
        return file.isFile() ? file.getAbsolutePath() : null;
    }
}

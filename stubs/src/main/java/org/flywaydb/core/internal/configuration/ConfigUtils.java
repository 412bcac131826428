// Stand-in for the host's configuration helpers.
package org.flywaydb.core.internal.configuration;

import java.nio.file.Path;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.util.StringUtils;

public class ConfigUtils {
    /**
     * A relative name is taken from the working directory where one is set.
     */
    public static String getFilenameWithWorkingDirectory(String filename, Configuration config) {
        if (filename == null || !StringUtils.hasText(config.getWorkingDirectory()) || Path.of(filename).isAbsolute()) {
            return filename;
        }
        return Path.of(config.getWorkingDirectory(), filename).toString();
    }

    public static String getReportFilenameWithWorkingDirectory(Configuration config) {
        return getFilenameWithWorkingDirectory(config.getReportFilename(), config);
    }
}

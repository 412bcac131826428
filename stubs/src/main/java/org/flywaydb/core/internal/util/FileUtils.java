// Stand-in for the host's file helpers.
package org.flywaydb.core.internal.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.flywaydb.core.api.FlywayException;

public class FileUtils {
    public static void createDirIfNotExists(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new FlywayException("Unable to create folder " + parent);
        }
    }

    public static String readAsString(Path path) {
        try {
            return Files.readString(path);
        } catch (IOException e) {
            throw new FlywayException("Unable to read " + path + ": " + e.getMessage(), e);
        }
    }
}

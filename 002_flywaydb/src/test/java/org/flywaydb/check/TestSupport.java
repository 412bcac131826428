package org.flywaydb.check;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.flywaydb.core.api.configuration.ClassicConfiguration;

/**
 * Configurations as the host builds them, and the console output of a piece of work.
 */
public class TestSupport {
    public static ClassicConfiguration config(Map<String, String> settings) {
        ClassicConfiguration config = new ClassicConfiguration();
        config.configure(settings);
        return config;
    }

    /**
     * A configuration for an H2 database in the folder, with the migrations of its "sql" folder.
     */
    public static ClassicConfiguration database(Path folder, String... settings) {
        Map<String, String> properties = new HashMap<>(Map.of("url", "jdbc:h2:" + folder.resolve("db"),
                                                              "locations", "filesystem:" + folder.resolve("sql")));
        for (int i = 0; i < settings.length; i += 2) {
            properties.put(settings[i], settings[i + 1]);
        }
        return config(properties);
    }

    /**
     * Writes files given as name, content pairs into the folder.
     */
    public static void write(Path folder, String... files) throws IOException {
        Files.createDirectories(folder);
        for (int i = 0; i < files.length; i += 2) {
            Files.writeString(folder.resolve(files[i]), files[i + 1]);
        }
    }

    public static String captureOutput(Runnable work) {
        PrintStream original = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true));
        try {
            work.run();
        } finally {
            System.setOut(original);
        }
        return output.toString();
    }
}

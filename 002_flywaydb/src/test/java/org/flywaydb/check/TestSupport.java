package org.flywaydb.check;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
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

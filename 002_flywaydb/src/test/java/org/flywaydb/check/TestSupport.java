package org.flywaydb.check;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.CompositeResult;
import org.flywaydb.core.api.output.HtmlResult;
import org.flywaydb.core.extensibility.CommandExtension;

/**
 * Configurations as the host builds them, and the console output of a piece of work.
 */
public class TestSupport {
    /**
     * The settings use the same property keys as the host's configuration.
     */
    public static ClassicConfiguration config(Map<String, String> settings) {
        ClassicConfiguration config = new ClassicConfiguration();
        config.configure(settings);
        return config;
    }

    /**
     * A configuration for an H2 database in the folder, with the migrations of its "sql" folder.
     */
    public static ClassicConfiguration database(Path folder, String... settings) {
        // The map is copied into a HashMap because Map.of is immutable and the extra settings are
        // put into it.
        Map<String, String> properties = new HashMap<>(Map.of("url", "jdbc:h2:" + folder.resolve("db"),
                                                              "locations", "filesystem:" + folder.resolve("sql")));
        // The settings are key, value pairs. Later pairs override the defaults, and an odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            properties.put(settings[i], settings[i + 1]);
        }
        return config(properties);
    }

    /**
     * Like database(), with a build environment "build" of its own and the reports in the folder.
     */
    public static ClassicConfiguration withBuildEnvironment(Path folder, String... settings) {
        // The caller's settings are appended after these ones, so they override them in
        // database().
        List<String> all = new ArrayList<>(List.of("environments.build.url", "jdbc:h2:" + folder.resolve("build"), "check.buildEnvironment", "build",
                                                   "cleanDisabled", "false", "reportFilename", folder.resolve("report").toString()));
        all.addAll(List.of(settings));
        return database(folder, all.toArray(String[]::new));
    }

    /**
     * Migrations V1 (table person) and V2 (table pet), with V1 applied to the folder's database.
     */
    public static void personAppliedAndPetPending(Path folder) throws IOException {
        write(folder.resolve("sql"),
              "V1__person.sql", "CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(50));",
              "V2__pet.sql", "CREATE TABLE pet (id INT PRIMARY KEY);");
        // Target 1 applies only V1, which leaves V2 pending.
        Flyway.configure().configuration(database(folder, "target", "1")).load().migrate();
    }

    /**
     * The registered command extension that handles the command, as the host finds it.
     */
    public static CommandExtension command(Configuration config, String command) {
        // The first plugin that handles the command is returned. If none does,
        // NoSuchElementException is thrown.
        return config.getPluginRegister().getPlugins(CommandExtension.class).stream()
                .filter(e -> e.handlesCommand(command)).findFirst().orElseThrow();
    }

    /**
     * The result of "check" with one flag.
     */
    @SuppressWarnings("unchecked")
    public static HtmlResult check(Configuration config, String flag) {
        // With a single flag the composite result holds exactly one report.
        return ((CompositeResult<HtmlResult>) command(config, "check").handle("check", config, List.of(flag))).individualResults.get(0);
    }

    public static List<String> names(List<ComparisonDifference> differences) {
        return differences.stream().map(ComparisonDifference::name).toList();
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
        // Autoflush is on so that println output reaches the buffer at once.
        System.setOut(new PrintStream(output, true));
        try {
            work.run();
        } finally {
            // System.out is restored even if the work throws.
            System.setOut(original);
        }
        return output.toString();
    }
}

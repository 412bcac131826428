/*
 * Drives the compare-CLI engine against H2 files in a temporary folder, covering change and drift
 * reports, snapshots, configuration errors, CLI error handling and option building. Before any
 * test runs, a JVM-wide system property points rgcompare.path at the stub CLI. Each test then
 * starts from a database where one migration is applied and one is pending. Tests obtain the
 * plugin through CompareEngineUtils and assert its class, so a fallback to another engine fails
 * the test instead of passing unnoticed.
 */
package org.flywaydb.check.legacy.rgcompare;

import static org.flywaydb.check.TestSupport.database;
import static org.flywaydb.check.TestSupport.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.flywaydb.check.CheckConfigurationExtension;
import org.flywaydb.check.CheckTasksPlugin;
import org.flywaydb.check.CompareEngine;
import org.flywaydb.check.TestSupport;
import org.flywaydb.check.changes.ChangesResult;
import org.flywaydb.check.drift.DriftResult;
import org.flywaydb.check.legacy.exception.FlywayRGCompareException;
import org.flywaydb.check.utils.CompareEngineUtils;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.snapshot.SnapshotConfigurationExtension;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RGCompareCheckTasksPluginTest {
    @TempDir
    Path folder;

    @BeforeAll
    static void compareCli() {
        // The property is set once per JVM and never cleared, so every later test in the same JVM
        // sees the stub CLI. The relative path is resolved against the working directory of the
        // test run.
        System.setProperty("rgcompare.path", Path.of("../stubs/compare-cli").toAbsolutePath().normalize().toString());
    }

    @BeforeEach
    void targetWithOneOfTwoMigrationsApplied() throws Exception {
        // The assertions below rely on PERSON existing in the target while PET exists only in a
        // pending migration.
        TestSupport.personAppliedAndPetPending(folder);
    }

    private Configuration config(String... settings) {
        // Settings are passed as key, value pairs, for example "url", "" to blank the URL.
        return TestSupport.withBuildEnvironment(folder, settings);
    }

    private static CheckTasksPlugin legacyPlugin(Configuration config, String command) {
        CheckTasksPlugin plugin = CompareEngineUtils.getCompareEngine(config, config.getPluginRegister().getPlugin(CheckConfigurationExtension.class), command);
        // assertInstanceOf both checks which engine was chosen and returns the plugin already
        // cast.
        return assertInstanceOf(RGCompareCheckTasksPlugin.class, plugin);
    }

    @Test
    void legacyChangeReportListsThePendingMigrationsTable() {
        Configuration config = config();

        ChangesResult result = legacyPlugin(config, "changes").generateChangeReport(config);

        // Only the pending PET table differs. It is listed under onlyInTarget alone, with its
        // CREATE statement as the definition after the change.
        assertEquals(List.of("PET"), names(result.onlyInTarget));
        assertEquals(List.of(), names(result.onlyInSource));
        assertEquals(List.of(), names(result.differences));
        assertTrue(result.onlyInTarget.get(0).definitionAfter().contains("CREATE TABLE PUBLIC.PET"));
    }

    @Test
    void legacyDriftReportShowsATableChangedByHand() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:" + folder.resolve("db"));
             Statement statement = connection.createStatement()) {
            // The column is added straight through JDBC, bypassing migrations, so the target no
            // longer matches what its applied migrations build.
            statement.execute("ALTER TABLE person ADD COLUMN age INT");
        }
        Configuration config = config();

        DriftResult result = legacyPlugin(config, "drift").generateDriftReport(config);

        assertTrue(result.driftDetected);
        assertEquals(List.of("PERSON"), names(result.differences));
        // H2 reports the INT column that was added under the type name INTEGER.
        assertTrue(result.differences.get(0).definitionAfter().contains("AGE INTEGER"));
    }

    /**
     * What SnapshotCommandExtension runs behind its licence check.
     */
    @Test
    void snapshotIsWrittenByTheCompareEngineThatHandlesTheUrl() throws Exception {
        Configuration config = config("snapshot.filename", folder.resolve("snapshot.json").toString());
        SnapshotConfigurationExtension snapshotConfig = config.getPluginRegister().getPlugin(SnapshotConfigurationExtension.class);
        // Picks the first engine in the plugins' natural order whose handlesUrl accepts the H2
        // URL; orElseThrow fails the test when none does.
        CompareEngine engine = config.getPluginRegister().getPlugins(CompareEngine.class).stream().sorted()
                .filter(e -> e.handlesUrl(config.getUrl())).findFirst().orElseThrow();
        try (FileWriter fileWriter = new FileWriter(snapshotConfig.getFilename())) {
            fileWriter.write(engine.generateSnapshot(config));
        }

        String snapshot = Files.readString(folder.resolve("snapshot.json"));
        assertEquals("h2", RGCompareUtils.getEngineFromSnapshot(snapshotConfig.getFilename()));
        // The snapshot holds only what the target has, so PERSON is present and the pending PET is
        // absent.
        assertTrue(snapshot.contains("CREATE TABLE PUBLIC.PERSON") && !snapshot.contains("PET"), snapshot);
    }

    @Test
    void reportsThatAreNotConfiguredOrCannotBeBuiltSayWhy() {
        // The plugin is built directly rather than through CompareEngineUtils, so only its own
        // configuration checks are exercised.
        RGCompareCheckTasksPlugin plugin = new RGCompareCheckTasksPlugin();
        // With no build environment and no next snapshot, the change report has no source at all,
        // and the message names both missing sources.
        assertEquals("The Change report is not configured. BuildEnvironment URL is empty and NextSnapshot is empty",
                     assertThrows(FlywayException.class, () -> plugin.generateChangeReport(database(folder))).getMessage());
        // Both sources are present here, but each lacks what it needs: the blank URL leaves the
        // build environment without a target, and the next snapshot has no deployed snapshot. The
        // message joins both reasons.
        assertEquals("The Change report is not configured. BuildEnvironment URL detected, but both URL and Applied Migrations are empty"
                     + " and NextSnapshot detected, but both URL and Deployed Snapshot are empty",
                     assertThrows(FlywayException.class, () -> plugin.generateChangeReport(config("url", "", "check.nextSnapshot", "next.json"))).getMessage());
        assertEquals("The Drift report is not configured. URL is empty",
                     assertThrows(FlywayException.class, () -> plugin.generateDriftReport(database(folder, "url", ""))).getMessage());
        assertEquals("The Drift report is not configured. URL detected, but both BuildEnvironment URL and DeployedSnapshot are empty",
                     assertThrows(FlywayException.class, () -> plugin.generateDriftReport(database(folder))).getMessage());

        // An applied-migrations value of 9 matches no migration, so the failure comes from
        // resolving migrations and the message carries the baseline hint.
        FlywayException noMatch = assertThrows(FlywayException.class, () -> plugin.generateChangeReport(config("url", "", "check.appliedMigrations", "9")));
        assertTrue(noMatch.getMessage().startsWith("No matching migrations found for version/description: 9\nIf this corresponds to a baseline entry"), noMatch.getMessage());
    }

    @Test
    void compareCliErrorsAreReadFromItsErrorOutput() throws Exception {
        Configuration config = config();
        String source = folder.resolve("source.json").toString();
        // A real source snapshot is written first, so the only failure left is the missing target
        // snapshot.
        RGCompareUtils.generateSnapshot(config.getResolvedEnvironment("build", null, null), new String[0], null, source, config);

        // The stub CLI prints its error as JSON on stderr and exits with 1. The wrapped cause
        // carries that error text, which names the unreadable path.
        FlywayRGCompareException e = assertThrows(FlywayRGCompareException.class,
                () -> RGCompareUtils.getCompareResult(source, folder.resolve("missing.json").toString(), null, config));
        assertTrue(e.getCause().getMessage().startsWith("Unable to read snapshot " + folder.resolve("missing.json")), e.getCause().getMessage());
    }

    @Test
    void optionsAndFilterFilesFollowTheEngine() throws Exception {
        // H2 gets no snapshot options, even when schemas and a filter file are given.
        assertEquals(List.of(), RGCompareUtils.getSnapshotOptions("jdbc:h2:mem:a", new String[]{"A"}, "rules.scpf"));
        // For Oracle, the schemas are joined with commas and the filter file path is made
        // absolute.
        assertEquals(List.of("--option", "schemas=A,B", "--option", "ignore_rules_file=" + Path.of("rules.scpf").toAbsolutePath()),
                     RGCompareUtils.getSnapshotOptions("jdbc:oracle:thin:@h", new String[]{"A", "B"}, "rules.scpf"));
        // With no schemas, Oracle gets no options either, so the filter file is dropped as well.
        assertEquals(List.of(), RGCompareUtils.getSnapshotOptions("jdbc:oracle:thin:@h", new String[0], "rules.scpf"));
        // Oracle's compare options repeat the schemas for source and target and spell the key
        // filter_file. H2 below gets only filter-file, with a hyphen; the stub CLI accepts both
        // spellings.
        assertEquals(List.of("--option", "source_schemas=A", "--option", "target_schemas=A", "--option", "filter_file=" + Path.of("f").toAbsolutePath()),
                     RGCompareUtils.getCompareOptions("oracle", new String[]{"A"}, "f"));
        assertEquals(List.of("--option", "filter-file=" + Path.of("f").toAbsolutePath()), RGCompareUtils.getCompareOptions("h2", new String[]{"A"}, "f"));

        Configuration config = config("workingDirectory", folder.toString());
        // A filter file named in settings is returned under the working directory even though no
        // such file exists, while the name filter.rgf gives null.
        assertEquals(folder.resolve("mine.rgf").toString(), RGCompareUtils.getFilterFile(config, "mine.rgf", "h2"));
        assertEquals(null, RGCompareUtils.getFilterFile(config, "filter.rgf", "h2"));
        Files.writeString(folder.resolve("Filter.scpf"), "PERSON\n");
        // Once Filter.scpf exists in the working directory, Oracle with no filter name given picks
        // it up as an absolute path.
        assertEquals(folder.resolve("Filter.scpf").toAbsolutePath().toString(), RGCompareUtils.getFilterFile(config, null, "oracle"));
    }
}

/*
 * Tests the diff-based compare engine for "changes" and "drift" against an H2 database with V1
 * (person) applied and V2 (pet) pending. report gets the engine the command would choose, checks
 * it is a DiffCheckTasksPlugin, and builds the report. It then removes the schema history table
 * and its index so they never show as differences. render puts the registered renderer's tab title
 * before its HTML. Other tests pick the report sources from snapshots, a schema model and
 * environments, and check the error for each missing source and the build-target checks that come
 * before the licence check. H2 upper-cases unquoted names, hence "PET" and "PERSON".
 */
package org.flywaydb.check.diff;

import static org.flywaydb.check.TestSupport.check;
import static org.flywaydb.check.TestSupport.database;
import static org.flywaydb.check.TestSupport.names;
import static org.flywaydb.check.TestSupport.withBuildEnvironment;
import static org.flywaydb.check.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.flywaydb.check.CheckConfigurationExtension;
import org.flywaydb.check.CheckTasksPlugin;
import org.flywaydb.check.TestSupport;
import org.flywaydb.check.changes.ChangesResult;
import org.flywaydb.check.drift.DriftResult;
import org.flywaydb.check.exception.CheckMissingBuildTargetException;
import org.flywaydb.check.utils.ChangesResultUtils;
import org.flywaydb.check.utils.CompareEngineUtils;
import org.flywaydb.comparison.core.SchemaModel;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.HtmlResult;
import org.flywaydb.reports.api.extensibility.HtmlRenderer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiffCheckTasksPluginTest {
    @TempDir
    Path folder;

    @BeforeEach
    void targetWithOneOfTwoMigrationsApplied() throws Exception {
        TestSupport.personAppliedAndPetPending(folder);
    }

    /**
     * What ChangesCommandExtension and DriftCommandExtension run behind their licence checks.
     */
    private static ChangesResult report(Configuration config, String command) {
        // The check settings are read from the plugin registered on this configuration, so the
        // "check.*" values given to database() take effect.
        CheckConfigurationExtension checkConfig = config.getPluginRegister().getPlugin(CheckConfigurationExtension.class);
        CheckTasksPlugin plugin = CompareEngineUtils.getCompareEngine(config, checkConfig, command);
        assertInstanceOf(DiffCheckTasksPlugin.class, plugin);
        ChangesResult result = command.equals("drift") ? plugin.generateDriftReport(config) : plugin.generateChangeReport(config);
        // filterObject is applied first to the schema history table and then to its "_s_idx"
        // index. With Flyway's default table name, that index is "flyway_schema_history_s_idx".
        result = ChangesResultUtils.filterObject(ChangesResultUtils.filterObject(result, config.getTable()), config.getTable() + "_s_idx");
        // The filtered value is typed ChangesResult, so a drift report is wrapped again as a
        // DriftResult; the tests cast it back and read driftDetected.
        return command.equals("drift") ? new DriftResult(result) : result;
    }

    @SuppressWarnings("unchecked")
    private static String render(Configuration config, ChangesResult result) {
        // Only the renderer whose type is exactly ChangesResult is taken, and it renders drift
        // results too.
        HtmlRenderer<ChangesResult> renderer = config.getPluginRegister().getPlugins(HtmlRenderer.class).stream()
                .filter(r -> r.getType() == ChangesResult.class).findFirst().orElseThrow();
        return renderer.tabTitle(result, config) + renderer.render(result, config);
    }

    @Test
    void changeReportListsThePendingMigrationsTableAsAdded() {
        Configuration config = withBuildEnvironment(folder);

        ChangesResult result = report(config, "changes");

        // The pending V2 makes PET the only object that is present in just one side, marked as
        // added, while PERSON is the same on both sides.
        assertEquals(List.of("PET"), names(result.onlyInTarget));
        assertEquals(List.of(), names(result.onlyInSource));
        assertEquals(List.of(), names(result.differences));
        String html = render(config, result);
        assertTrue(html.startsWith("Change report") && html.contains("Objects that have been added") && html.contains("<h4 style=\"margin: 0\">PET "), html);
    }

    @Test
    void driftReportShowsATableChangedByHandAsModified() throws Exception {
        // The column is added directly over JDBC, outside Flyway, so the target no longer matches
        // what its migrations produce.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:" + folder.resolve("db"));
             Statement statement = connection.createStatement()) {
            statement.execute("ALTER TABLE person ADD COLUMN age INT");
        }
        Configuration config = withBuildEnvironment(folder);

        DriftResult result = (DriftResult) report(config, "drift");

        assertTrue(result.driftDetected);
        assertEquals(List.of("PERSON"), names(result.differences));
        // The difference shows the change itself: the "before" definition lacks AGE and the
        // "after" one has it, with H2 naming INT as INTEGER.
        assertTrue(!result.differences.get(0).definitionBefore().contains("AGE") && result.differences.get(0).definitionAfter().contains("AGE INTEGER"));
        String html = render(config, result);
        assertTrue(html.startsWith("Drift report") && html.contains("Objects that have been modified") && html.contains("<p>Expected</p>"), html);
    }

    private void snapshots() throws Exception {
        // The deployed snapshot is taken from the target, which has only V1 applied. The next
        // snapshot comes from a separate "next" database migrated with both versions. The
        // schema-model folder holds both tables as SQL, so every pair of sources differs by PET
        // alone.
        Files.writeString(folder.resolve("deployed.json"), SchemaModel.fromDatabase("jdbc:h2:" + folder.resolve("db"), null, null, null).toJson());
        Flyway.configure().configuration(database(folder, "url", "jdbc:h2:" + folder.resolve("next"))).load().migrate();
        Files.writeString(folder.resolve("next.json"), SchemaModel.fromDatabase("jdbc:h2:" + folder.resolve("next"), null, null, null).toJson());
        write(folder.resolve("schema-model"), "person.sql", "CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(50));",
              "pet.sql", "CREATE TABLE pet (id INT PRIMARY KEY);");
    }

    @Test
    void changeReportSourcesAreChosenInOrder() throws Exception {
        snapshots();
        String deployed = folder.resolve("deployed.json").toString();
        String next = folder.resolve("next.json").toString();
        String schemaModel = folder.resolve("schema-model").toString();

        // Four source pairs: both snapshots with no url, the target url with the next snapshot, a
        // schema model with the target url, and a schema model with the deployed snapshot and no
        // url.
        for (Configuration config : List.of(database(folder, "url", "", "check.nextSnapshot", next, "check.deployedSnapshot", deployed),
                                            database(folder, "check.nextSnapshot", next),
                                            database(folder, "check.changesSource", "schemaModel", "schemaModelLocation", schemaModel),
                                            database(folder, "url", "", "check.changesSource", "schemaModel", "schemaModelLocation", schemaModel,
                                                     "check.deployedSnapshot", deployed))) {
            ChangesResult result = report(config, "changes");
            assertEquals(List.of("PET"), names(result.onlyInTarget));
            assertEquals(List.of(), names(result.onlyInSource), "the schema history table is left out");
            assertEquals(List.of(), names(result.differences));
        }

        // The plugin is built directly, so the source errors are raised by generateChangeReport
        // itself, without going through the command.
        DiffCheckTasksPlugin plugin = new DiffCheckTasksPlugin();
        assertEquals("Changes - Build environment and NextSnapshot are both empty",
                     assertThrows(FlywayException.class, () -> plugin.generateChangeReport(database(folder, "url", ""))).getMessage());
        assertEquals("Changes - NextSnapshot detected, but both URL and Deployed Snapshot are empty",
                     assertThrows(FlywayException.class, () -> plugin.generateChangeReport(database(folder, "url", "", "check.nextSnapshot", next))).getMessage());
        assertEquals("Changes - Target environment and DeployedSnapshot are both empty",
                     assertThrows(FlywayException.class, () -> plugin.generateChangeReport(database(folder, "url", "", "check.changesSource", "schemaModel"))).getMessage());
        // Two snapshots limited to different schemas, A and B, are refused.
        assertTrue(assertThrows(FlywayException.class, () -> plugin.generateChangeReport(database(folder, "url", "", "check.nextSnapshot", next,
                "check.deployedSnapshot", deployed, "check.deployedSnapshotSchemas", "A", "check.nextSnapshotSchemas", "B")))
                           .getMessage().startsWith("Comparing two snapshots with different schemas is not currently supported."));
    }

    @Test
    void driftReportSourcesAreChosenInOrder() throws Exception {
        snapshots();
        try (Connection connection = DriverManager.getConnection("jdbc:h2:" + folder.resolve("db"));
             Statement statement = connection.createStatement()) {
            // PERSON is dropped after the deployed snapshot was taken, so the snapshot still holds
            // it.
            statement.execute("DROP TABLE person");
        }

        DriftResult result = (DriftResult) report(database(folder, "check.deployedSnapshot", folder.resolve("deployed.json").toString()), "drift");
        // The drift report compares the deployed snapshot with the live database, so the dropped
        // PERSON exists only on the snapshot side.
        assertEquals(List.of("PERSON"), names(result.onlyInSource));

        DiffCheckTasksPlugin plugin = new DiffCheckTasksPlugin();
        assertEquals("Drift - URL is empty",
                     assertThrows(FlywayException.class, () -> plugin.generateDriftReport(database(folder, "url", ""))).getMessage());
        // The url is set, but there is neither a build environment nor a deployed snapshot to
        // compare it with.
        assertEquals("Drift - URL detected, but both BuildEnvironment URL and DeployedSnapshot are empty",
                     assertThrows(FlywayException.class, () -> plugin.generateDriftReport(database(folder))).getMessage());
    }

    @Test
    void checkValidatesTheBuildTargetBeforeTheLicenceCheck() {
        // With no build target configured, both commands fail with the dedicated exception.
        assertThrows(CheckMissingBuildTargetException.class, () -> check(database(folder), "-drift"));
        assertThrows(CheckMissingBuildTargetException.class, () -> check(database(folder), "-changes"));
        assertEquals("Environment 'nope' not found. Check that this environment exists in your configuration.",
                     assertThrows(FlywayException.class, () -> check(database(folder, "check.buildEnvironment", "nope"), "-changes")).getMessage());
        // A build environment whose url is the target's own database is refused.
        assertEquals("check requires the current environment and the build environment to be different",
                     assertThrows(FlywayException.class, () -> check(database(folder, "check.buildEnvironment", "build",
                             "environments.build.url", "jdbc:h2:" + folder.resolve("db")), "-changes")).getMessage());

        // check.buildUrl alone makes a "default_build" environment with that url and the main
        // configuration's user. With a valid build target, the run gets as far as the licence
        // check and reports a licence failure instead of throwing.
        Configuration buildUrl = database(folder, "user", "sa", "check.buildUrl", "jdbc:h2:" + folder.resolve("build"));
        assertTrue(check(buildUrl, "-changes").isLicenseFailed());
        assertEquals("jdbc:h2:" + folder.resolve("build"), buildUrl.getModernConfig().getEnvironments().get("default_build").getUrl());
        assertEquals("sa", buildUrl.getModernConfig().getEnvironments().get("default_build").getUser());

        // The test expects the drift run with this snapshot value to still return a DriftResult
        // with a licence failure, and the deployed snapshot setting to be cleared to an empty
        // string.
        Configuration service = database(folder, "check.deployedSnapshot", "flywayservice:latest");
        HtmlResult drift = check(service, "-drift");
        assertTrue(drift instanceof DriftResult && drift.isLicenseFailed(), "the refused fetch does not stop the run");
        assertEquals("", service.getPluginRegister().getPlugin(CheckConfigurationExtension.class).getDeployedSnapshot());
    }
}

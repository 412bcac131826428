/*
 * Checks two paths through the host stubs. First, results written by two separate
 * ReportWriter.write calls are merged into one JSON and one HTML report, then read back into their
 * own result classes. Second, check settings reach CheckConfigurationExtension through the
 * environment variables that the configuration extensions map. The first test depends on the
 * second write reading the JSON left by the first, so all four results appear in the order they
 * were written.
 */
package org.flywaydb.check.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.flywaydb.check.CheckConfigurationExtension;
import org.flywaydb.check.ComparisonDifference;
import org.flywaydb.check.TestSupport;
import org.flywaydb.check.changes.ChangesResult;
import org.flywaydb.check.codeanalysis.RulesEngineResult;
import org.flywaydb.check.codeanalysis.RulesEngineResultItem;
import org.flywaydb.check.codeanalysis.RulesEngineViolation;
import org.flywaydb.check.drift.DriftResult;
import org.flywaydb.check.dryrun.DryRunResult;
import org.flywaydb.commandline.Main;
import org.flywaydb.commandline.ReportWriter;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.api.output.HtmlResult;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportsTest {
    @TempDir
    Path folder;

    @Test
    void reportsAreWrittenAndReadBackThroughTheRegisteredDeserializers() throws Exception {
        // The report name has no extension, so ReportWriter writes report.json and report.html,
        // the two files read back below.
        ClassicConfiguration config = TestSupport.config(Map.of("reportFilename", folder.resolve("report").toString()));
        // The same difference object serves both results, so the equality check after the round
        // trip shows that it survives serialisation unchanged.
        ComparisonDifference added = new ComparisonDifference("TABLE", "PET", "PUBLIC", null, "CREATE TABLE PET (ID INT)");
        // The difference sits in the change result's second list, which is read back below as
        // onlyInTarget.
        ChangesResult changes = new ChangesResult(List.of(), List.of(added), List.of(), "db", LocalDateTime.now());
        // The drift result wraps a change result whose third list holds the difference, and
        // driftDetected is expected to be true once read back.
        DriftResult drift = new DriftResult(new ChangesResult(List.of(), List.of(), List.of(added), "db", LocalDateTime.now()));
        RulesEngineResult code = new RulesEngineResult(List.of(new RulesEngineResultItem("V1__a.sql", List.of(new RulesEngineViolation(2, 3, "Drop", "RX001", false)))));
        ReportWriter.write(config, List.of(changes, drift));
        // This second write finds report.json from the first write and appends to it, so the file
        // ends with four results in write order.
        ReportWriter.write(config, List.of(code, new DryRunResult("CREATE TABLE PET (ID INT);")));

        // Each JSON entry is matched to an HtmlResultDeserializer by its operation key. An entry
        // with no match is dropped with a warning, which would shift the indices used below.
        List<HtmlResult> results = ReportWriter.readResults(config, Files.readString(folder.resolve("report.json")));
        assertEquals(List.of(ChangesResult.class, DriftResult.class, RulesEngineResult.class, DryRunResult.class),
                     results.stream().map(Object::getClass).toList());
        assertEquals(added, ((ChangesResult) results.get(0)).onlyInTarget.get(0));
        assertTrue(((DriftResult) results.get(1)).driftDetected);
        assertEquals("RX001", ((RulesEngineResult) results.get(2)).results.get(0).violations.get(0).code);
        assertEquals("CREATE TABLE PET (ID INT);", ((DryRunResult) results.get(3)).sql);

        String html = Files.readString(folder.resolve("report.html"));
        // The tab titles come from each result's renderer, and their order on the page follows the
        // merged result order. The page is passed as the failure message to help diagnose a
        // failure.
        assertTrue(html.indexOf("<h2>Change report</h2>") < html.indexOf("<h2>Drift report</h2>")
                   && html.indexOf("<h2>Drift report</h2>") < html.indexOf("<h2>Code Analysis</h2>")
                   && html.indexOf("<h2>Code Analysis</h2>") < html.indexOf("<h2>Dry Run</h2>"), html);
        assertTrue(html.contains("1 object(s) added") && html.contains("Line 2, Column 3 - RX001 : Drop"), html);
    }

    /**
     * The module's tests run with FLYWAY_PLUGINS_CHECK_RULES_LOCATION and FLYWAY_PLUGINS_CHECK_FAIL_ON_DRIFT set.
     */
    @Test
    void settingsComeFromTheEnvironmentVariablesThatExtensionsMap() {
        ClassicConfiguration config = new ClassicConfiguration();
        // The plugin register must exist before the environment can be mapped, because each
        // configuration extension turns variable names into setting keys.
        config.configure(Main.environmentSettings(config));
        CheckConfigurationExtension checkConfig = config.getPluginRegister().getPlugin(CheckConfigurationExtension.class);

        // This only holds when the test JVM has the environment variables named above set; run
        // without them, the test fails.
        assertEquals("rules-from-environment", checkConfig.getRulesLocation());
        assertTrue(checkConfig.isFailOnDrift());
    }
}

/*
 * Tests "check -code" end to end against two migrations and three regex rule files in a temporary
 * folder, then tests CodeCommandExtension's filtering helpers and the migration scope directly.
 * check runs the registered command with the base settings plus any overrides. codesByFile
 * flattens a result to sorted "code@line:pos" strings keyed by file name, so assertions do not
 * depend on folder paths or on engine order. Tests that expect codes starting with "L" rely on
 * sqlfluff being on the PATH.
 */
package org.flywaydb.check.codeanalysis;

import static org.flywaydb.check.TestSupport.database;
import static org.flywaydb.check.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.flywaydb.check.CheckConfigurationExtension;
import org.flywaydb.check.TestSupport;
import org.flywaydb.check.utils.RulesEngineUtils;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodeAnalysisTest {
    @TempDir
    Path folder;

    @BeforeEach
    void migrationsAndRules() throws Exception {
        write(folder.resolve("sql"),
              "V1__person.sql", "-- people\nCREATE TABLE person (id INT, name VARCHAR(50));\n",
              "V2__pet.sql", "CREATE TABLE pet (id INT);\nSELECT * FROM pet;\n  drop table pet;\n");
        // RX003 applies only to the ORACLE dialect and is case-sensitive, so it finds the
        // upper-case TABLE only.
        write(folder.resolve("rules"),
              "drop.rule", "# no drops\ncode = RX001\ndescription = DROP TABLE\nregex = (?i)\\bDROP\\s+TABLE\\b\n",
              "comment.rule", "code = RX002\ndescription = Needs a comment\nregex = ^--\npassOnRegexMatch = true\n",
              "oracle.rule", "code = RX003\nregex = TABLE\ndialects = ORACLE\n");
    }

    private RulesEngineResult check(String... settings) {
        ClassicConfiguration config = TestSupport.config(Map.of("locations", "filesystem:" + folder.resolve("sql"),
                                                                "check.rulesLocation", folder.resolve("rules").toString()));
        // The overrides are applied after the base settings.
        config.configure(settingsMap(settings));
        return (RulesEngineResult) TestSupport.check(config, "-code");
    }

    private static Map<String, String> settingsMap(String... settings) {
        Map<String, String> map = new java.util.HashMap<>();
        // Settings come as key, value pairs, and an odd count fails on the missing value.
        for (int i = 0; i < settings.length; i += 2) {
            map.put(settings[i], settings[i + 1]);
        }
        return map;
    }

    private static Map<String, List<String>> codesByFile(RulesEngineResult result) {
        // toMap throws on duplicate keys, so two checked files with the same name in different
        // folders would make this fail.
        return result.results.stream().collect(Collectors.toMap(i -> Path.of(i.filepath).getFileName().toString(),
                i -> i.violations.stream().map(v -> v.code + "@" + v.line_no + ":" + v.line_pos).sorted().toList()));
    }

    @Test
    void codeReportsTheViolationsOfBothEnginesInEachFile() {
        RulesEngineResult result = check();

        assertNull(result.getException());
        Map<String, List<String>> codes = codesByFile(result);
        // containsAll rather than equality, because SQLFluff adds its own violations to the same
        // file.
        assertTrue(codes.get("V2__pet.sql").containsAll(List.of("RX001@3:3", "RX002@1:1")), codes.toString());
        assertTrue(codes.get("V2__pet.sql").stream().anyMatch(c -> c.startsWith("L")), "SQLFluff's violations: " + codes);
        // getOrDefault, because V1 may have no result item at all when nothing is found in it.
        assertTrue(codes.getOrDefault("V1__person.sql", List.of()).stream().noneMatch(c -> c.startsWith("RX")), codes.toString());
    }

    @Test
    void enginesAreChosenBySettings() {
        assertEquals("At least one code analysis Engine must be enabled to run 'check -code'",
                     check("check.sqlfluffEnabled", "false", "check.regexEnabled", "false").getException().getMessage());
        // With SQLFluff off, V1 is absent: its comment line satisfies RX002 and it holds no DROP
        // TABLE.
        assertEquals(Map.of("V2__pet.sql", List.of("RX001@3:3", "RX002@1:1")), codesByFile(check("check.sqlfluffEnabled", "false")));
        assertEquals(Map.of("V1__person.sql", List.of("RX003@2:8"), "V2__pet.sql", List.of("RX001@3:3", "RX002@1:1", "RX003@1:8")),
                     codesByFile(check("check.sqlfluffEnabled", "false", "check.rulesDialect", "ORACLE")));
        assertTrue(codesByFile(check("check.regexEnabled", "false")).values().stream().flatMap(List::stream).allMatch(c -> c.startsWith("L")));
    }

    @Test
    void tolerancesAndStrictModeFailBehindTheirLicenceCheck() {
        // The test expects a major tolerance and strict mode to fail with messages naming those
        // features, not to run.
        assertTrue(check("check.majorRules", "RX001", "check.majorTolerance", "0").getException().getMessage().contains("Fail on error"));
        assertTrue(check("check.code.strictMode", "true").getException().getMessage().contains("Strict Mode"));
        // Strict mode combined with minorRules gives the incompatibility message instead of the
        // Strict Mode one.
        assertEquals("Code analysis configuration for MajorRules/MinorRules is incompatible with Strict mode",
                     check("check.code.strictMode", "true", "check.minorRules", "RX001").getException().getMessage());

        // The helpers are called directly, so their filtering is tested without the licence check.
        CodeCommandExtension code = new CodeCommandExtension();
        List<RulesEngineResultItem> items = List.of(
                new RulesEngineResultItem("a.sql", List.of(new RulesEngineViolation(9, 1, "d", "R2", false),
                                                           new RulesEngineViolation(3, 1, "d", "R1", true),
                                                           new RulesEngineViolation(3, 5, "d", "R0", false))),
                new RulesEngineResultItem("b.sql", List.of(new RulesEngineViolation(1, 1, "d", "R1", true))));
        // Only the R1 violations are kept: one in each file, two in total.
        List<RulesEngineResultItem> major = code.getMatchedRulesEngineResultItems(items, new String[]{"R1"});
        assertEquals(2, code.getTotalViolations(major));
        assertEquals("Filepath: a.sql" + System.lineSeparator() + "Codes: R1(Line 3)" + System.lineSeparator()
                     + "Filepath: b.sql" + System.lineSeparator() + "Codes: R1(Line 1)",
                     code.rulesEngineResultItemsToString(major));
        List<RulesEngineResultItem> strict = code.getEngineResultItemsWithStrictMode(items);
        assertEquals("Filepath: a.sql" + System.lineSeparator() + "Codes: R0(Line 3), R2(Line 9)", code.rulesEngineResultItemsToString(strict));
    }

    @Test
    void scopeChoosesPendingOrAllMigrations() {
        // Only V1 is applied, so V2 is the only pending migration.
        Flyway.configure().configuration(database(folder, "target", "1")).load().migrate();
        CheckConfigurationExtension checkConfig = new CheckConfigurationExtension();

        assertEquals(List.of("V2__pet.sql"), names(RulesEngineUtils.getMigrations(checkConfig, database(folder))));
        checkConfig.setScope(CodeAnalysisScope.ALL);
        assertEquals(List.of("V1__person.sql", "V2__pet.sql"), names(RulesEngineUtils.getMigrations(checkConfig, database(folder))));
        checkConfig.setScope(CodeAnalysisScope.DEFAULT);
        // With the url blanked, the DEFAULT scope yields both migrations, as ALL does.
        assertEquals(List.of("V1__person.sql", "V2__pet.sql"), names(RulesEngineUtils.getMigrations(checkConfig, database(folder, "url", ""))));
    }

    private static List<String> names(List<String> paths) {
        return paths.stream().map(p -> Path.of(p).getFileName().toString()).toList();
    }
}

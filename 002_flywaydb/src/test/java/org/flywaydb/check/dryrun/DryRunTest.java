/*
 * Tests dry runs and migration selection against two versioned migrations and one repeatable view,
 * all written before each test. dryRun migrates with a dry-run output stream, wraps the SQL it
 * produces in a DryRunResult, checks the registered renderer's tab title and returns the rendered
 * HTML. The tests cover showing only pending SQL without applying it, listing applied migrations,
 * and choosing migrations by target or cherry pick, including a cherry pick pattern that matches
 * nothing.
 */
package org.flywaydb.check.dryrun;

import static org.flywaydb.check.TestSupport.database;
import static org.flywaydb.check.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.List;

import org.flywaydb.check.utils.MigrationUtils;
import org.flywaydb.cherrypick.CherryPickConfigurationExtension;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.reports.api.extensibility.HtmlRenderer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DryRunTest {
    @TempDir
    Path folder;

    @BeforeEach
    void migrations() throws Exception {
        write(folder.resolve("sql"),
              "V1__create_person.sql", "CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(50));",
              "V2__create_pet.sql", "CREATE TABLE pet (id INT PRIMARY KEY);\nINSERT INTO pet VALUES (1);",
              "R__person_names.sql", "CREATE OR REPLACE VIEW person_names AS SELECT name FROM person;");
    }

    /**
     * What DryRunCommandExtension runs behind its licence check, rendered as the report renders it.
     */
    @SuppressWarnings("unchecked")
    private static String dryRun(Configuration config) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // With dryRunOutput set, migrate writes its SQL to the stream, and the test at the later
        // repeat run shows that nothing is applied.
        Flyway.configure().configuration(config).dryRunOutput(outputStream).load().migrate();
        DryRunResult result = new DryRunResult(outputStream.toString());
        HtmlRenderer<DryRunResult> renderer = config.getPluginRegister().getPlugins(HtmlRenderer.class).stream()
                .filter(r -> r.getType() == DryRunResult.class).findFirst().orElseThrow();
        assertEquals("Dry Run", renderer.tabTitle(result, config));
        return renderer.render(result, config);
    }

    @Test
    void dryRunShowsOnlyThePendingMigrationsSql() {
        // V1 is applied first, so the dry run's report must not mention person at all: it holds
        // neither V1's SQL nor the person_names view.
        Flyway.configure().configuration(database(folder, "target", "1")).load().migrate();

        String html = dryRun(database(folder));

        // The renderer wraps SQL keywords in "keyword" spans, so the expected text has to include
        // that markup.
        assertTrue(html.contains("<span class=\"keyword\">CREATE</span> <span class=\"keyword\">TABLE</span> pet"), html);
        assertFalse(html.contains("person"), html);
        // A second dry run still shows pet, because the first one applied nothing.
        assertTrue(dryRun(database(folder)).contains("pet"), "a dry run applies nothing");
    }

    @Test
    void appliedMigrationsAreTheAppliedVersionsAndRepeatablesNotThePending() {
        // Cherry picking uses the version "1" and the repeatable's description "person names",
        // which comes from its file name with the underscore as a space.
        Flyway.configure().configuration(database(folder, "cherryPick", "1,person names")).load().migrate();

        // The applied list names the applied version and the repeatable by description. The
        // configuration's own cherry pick of the pending "2" does not change it.
        assertArrayEquals(new String[]{"1", "person names"}, MigrationUtils.getAppliedMigrations(database(folder, "cherryPick", "2")));
    }

    @Test
    void targetVersionAndCherryPickChooseTheMigrations() {
        String upToTarget = dryRun(database(folder, "target", "1"));
        assertTrue(upToTarget.contains("person (id") && !upToTarget.contains("pet"), upToTarget);

        String cherryPicked = dryRun(database(folder, "cherryPick", "2"));
        assertTrue(cherryPicked.contains("pet") && !cherryPicked.contains("person"), cherryPicked);

        Configuration noMatch = database(folder);
        // The cherry pick is set on the extension itself, and the pattern "9" matches no
        // migration, so migrate is expected to fail naming that pattern.
        noMatch.getPluginRegister().getPlugin(CherryPickConfigurationExtension.class).setCherryPick(List.of("2", "9"));
        FlywayException e = assertThrows(FlywayException.class, () -> Flyway.configure().configuration(noMatch).load().migrate());
        assertEquals("No matching migrations found for pattern: 9", e.getMessage());
    }
}

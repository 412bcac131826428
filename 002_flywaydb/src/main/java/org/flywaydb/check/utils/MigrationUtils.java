/*
 * Lists the applied migrations of the configured database as version strings, or as descriptions
 * for migrations without a version. getAppliedMigrations builds a separate Flyway instance and
 * validates it. It then maps baseline rows through matchBaseline and filters the applied list by
 * type and state.
 */
package org.flywaydb.check.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.flywaydb.cherrypick.CherryPickConfigurationExtension;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.CoreMigrationType;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationInfoService;
import org.flywaydb.core.api.MigrationState;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.migration.baseline.BaselineMigrationType;
import org.flywaydb.core.api.pattern.ValidatePattern;
import org.flywaydb.core.extensibility.MigrationType;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class MigrationUtils {
    public static String[] getAppliedMigrations(Configuration config) {
        // Copies the configured ignore patterns and adds pending and ignored migrations of any
        // type, so validate does not fail merely because some migrations have not been applied
        // yet.
        Collection<ValidatePattern> validatePatterns = new ArrayList<>(Arrays.asList(config.getIgnoreMigrationPatterns()));
        validatePatterns.add(ValidatePattern.fromPattern("*:pending"));
        validatePatterns.add(ValidatePattern.fromPattern("*:ignored"));

        Flyway flyway = Flyway.configure()
                              .configuration(config)
                              .dataSource(config.getUrl(), config.getUser(), config.getPassword())
                              .ignoreMigrationPatterns(validatePatterns.toArray(ValidatePattern[]::new))
                              .load();

        CherryPickConfigurationExtension cherryPickConfig =
                flyway.getConfiguration().getPluginRegister().getPlugin(CherryPickConfigurationExtension.class);
        // Sets the cherry-pick list of the new instance's configuration to empty before validate
        // and info run.
        cherryPickConfig.setCherryPick(Collections.emptyList());

        // validate runs first, so a validation failure ends the method with its exception before
        // any info is read.
        flyway.validate();
        MigrationInfoService info = flyway.info();

        // A baseline row is swapped for a matching SQL baseline migration first, so the type
        // filter, which drops the core BASELINE type, keeps matched rows and drops unmatched ones.
        // For example, applied V1, a baseline row at 2 with an SQL baseline migration at 2, and a
        // repeatable described as refresh give ["1", "2", "refresh"].
        return Arrays.stream(info.applied())
                     .map(m -> matchBaseline(m, info.all()))
                     .filter(m -> isValidType(m.getType()))
                     .filter(m -> isNotUndoneSupersededOrMissing(m.getState()))
                     .map(am -> am.getVersion() == null ? am.getDescription() : am.getVersion().getVersion())
                     .toArray(String[]::new);
    }

    private static boolean isNotUndoneSupersededOrMissing(MigrationState state) {
        return state != MigrationState.UNDONE
               && state != MigrationState.SUPERSEDED
               && state != MigrationState.MISSING_SUCCESS
               && state != MigrationState.MISSING_FAILED
               && state != MigrationState.FUTURE_SUCCESS
               && state != MigrationState.FUTURE_FAILED
               && state != MigrationState.DELETED;
    }

    private static boolean isValidType(MigrationType type) {
        return !type.equals(CoreMigrationType.SCHEMA)
               && !type.equals(CoreMigrationType.DELETE)
               && !type.equals(CoreMigrationType.BASELINE)
               && !type.isUndo();
    }

    private static MigrationInfo matchBaseline(MigrationInfo applied, MigrationInfo[] allMigrations) {
        if (applied.getType() != CoreMigrationType.BASELINE) {
            return applied;
        } else {
            // Repeatable migrations have no version
            return Arrays.stream(allMigrations)
                         .filter(m -> m.getVersion() != null && Objects.equals(m.getVersion().getVersion(), applied.getVersion().getVersion()))
                         .filter(m -> m.getType() == BaselineMigrationType.SQL_BASELINE)
                         .findFirst()
                         .orElse(applied);
        }
    }
}

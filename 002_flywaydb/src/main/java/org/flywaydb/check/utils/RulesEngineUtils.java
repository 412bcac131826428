/*
 * Helpers for code-analysis checks: merging rules-engine results, choosing which migration files
 * to analyse, and choosing the rules dialect. The scope overload of getMigrations turns PENDING,
 * ALL or DEFAULT into a flag that selects a lister. The pending lister queries the configured
 * database and can drop migrations at or below the baseline. The all lister runs against an
 * in-memory SQLite data source instead. Both return each migration's physical location.
 */
package org.flywaydb.check.utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.flywaydb.check.CheckConfigurationExtension;
import org.flywaydb.check.codeanalysis.RulesEngineDialect;
import org.flywaydb.check.codeanalysis.RulesEngineResult;
import org.flywaydb.check.codeanalysis.RulesEngineResultItem;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.FlywayExecutor;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.util.StringUtils;

public class RulesEngineUtils {
    /**
     * Violations are grouped by filepath across all results, and the lists of a repeated path are
     * concatenated: items for V1.sql with [a] in one result and [b] in another become a single
     * V1.sql item with [a, b]. The order of the merged items is not guaranteed to follow the
     * input.
     */
    public static RulesEngineResult mergeResults(List<RulesEngineResult> results) {
        return new RulesEngineResult(
                results.stream()
                        .flatMap(r -> r.results.stream())
                        .collect(Collectors.toMap(
                                r -> r.filepath,
                                r -> r.violations,
                                (e, r) -> Stream.concat(e.stream(), r.stream()).collect(Collectors.toList())
                        ))
                        .entrySet()
                        .stream()
                        .map(e -> new RulesEngineResultItem(e.getKey(), e.getValue()))
                        .collect(Collectors.toList())
        );
    }

    public static List<String> getMigrations(Configuration flywayConfiguration, boolean hasCompareUrl) {
        return hasCompareUrl ? getPendingMigrations(flywayConfiguration) : getAllMigrations(flywayConfiguration);
    }

    /**
     * The migrations in the configured scope: DEFAULT is pending when a URL is set, else all.
     */
    public static List<String> getMigrations(CheckConfigurationExtension config, Configuration flywayConfiguration) {
        // Under DEFAULT, pending migrations are used only when a URL with text is configured,
        // since listing pending migrations reads from that database.
        return getMigrations(flywayConfiguration, switch (config.getScope()) {
            case PENDING -> true;
            case ALL -> false;
            case DEFAULT -> StringUtils.hasText(flywayConfiguration.getUrl());
        });
    }

    /**
     * The configured dialect, else the one of the URL's database, else TEXT.
     */
    public static RulesEngineDialect getDialect(CheckConfigurationExtension config, Configuration flywayConfiguration) {
        return config.getRulesDialect() != null ? config.getRulesDialect() : RulesEngineDialect.fromUrl(flywayConfiguration.getUrl(), RulesEngineDialect.TEXT);
    }

    private static List<String> getPendingMigrations(Configuration flywayConfiguration) {
        List<MigrationInfo> results = Arrays.stream(Flyway.configure()
                .configuration(flywayConfiguration)
                .load()
                .info()
                .pending()).collect(Collectors.toList());

        // The filter below applies only when a baseline version is set and the schema history
        // table does not exist yet.
        if (flywayConfiguration.getModernConfig().getFlyway().getBaselineVersion() != null) {
            boolean schemaHistoryExists = new FlywayExecutor(flywayConfiguration).execute(((migrationResolver, schemaHistory, database, defaultSchema, schemas, callbackExecutor, statementInterceptor) -> schemaHistory.exists()), true, null);

            if (!schemaHistoryExists) {
                // Keeps only versions strictly above the baseline: with baseline 2 and pending 1,
                // 2, 3, only 3 remains.
                results = results.stream().filter(
                        migrationInfo -> flywayConfiguration.getBaselineVersion().compareTo(migrationInfo.getVersion()) < 0
                ).collect(Collectors.toList());
            }
        }

        return results.stream().map(MigrationInfo::getPhysicalLocation).collect(Collectors.toList());
    }

    private static List<String> getAllMigrations(Configuration flywayConfiguration) {
        List<MigrationInfo> results = Arrays.stream(Flyway.configure()
                .configuration(flywayConfiguration)
                .dataSource("jdbc:sqlite::memory:", "", "")
                .load()
                .info()
                .all()).toList();

        // Each migration is reported by its physical location rather than by its version or
        // description.
        return results.stream().map(MigrationInfo::getPhysicalLocation).collect(Collectors.toList());
    }
}

/*
 * Produces change and drift reports for Flyway check by snapshotting databases and comparing
 * snapshot files through RGCompareUtils. It also tells callers which URLs, snapshot files and
 * database setups it can handle. The public report methods pick a path from the inputs that are
 * configured and throw FlywayReportNotConfiguredException when none fits. Every path ends in
 * getChangesResult, which compares a source file with a target file. Paths that use the build
 * environment first clean it, migrate it to the target's applied migrations and snapshot it;
 * change reports then migrate it to latest and take a second snapshot. Snapshot files are named
 * from the report file name with a "-snapshot-source.json" or "-snapshot-target.json" suffix.
 */
package org.flywaydb.check.legacy.rgcompare;

import java.util.List;

import org.flywaydb.check.CheckConfigurationExtension;
import org.flywaydb.check.CheckTasksPlugin;
import org.flywaydb.check.CompareEngine;
import org.flywaydb.check.changes.ChangesResult;
import org.flywaydb.check.drift.DriftResult;
import org.flywaydb.check.legacy.exception.FlywayReportNotConfiguredException;
import org.flywaydb.check.result.CompareResult;
import org.flywaydb.check.utils.ChangesResultUtils;
import org.flywaydb.check.utils.MigrationUtils;
import org.flywaydb.cherrypick.CherryPickConfigurationExtension;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.internal.configuration.ConfigUtils;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerMode;
import org.flywaydb.core.internal.database.DatabaseTypeRegister;
import org.flywaydb.core.internal.util.JsonUtils;
import org.flywaydb.core.internal.util.StringUtils;

public class RGCompareCheckTasksPlugin implements CheckTasksPlugin, CompareEngine {

    private static final Log LOG = LogFactory.getLog(RGCompareCheckTasksPlugin.class);

    /**
     * getPriority returns this value unchanged.
     */
    private static final int PRIORITY = 1;

    @Override
    public String getName() {
        return "Redgate Compare";
    }

    @Override
    public String getPluginVersion(Configuration config) {
        return RGCompareUtils.getRGCompareVersion();
    }

    @Override
    public ChangesResult generateChangeReport(CheckConfigurationExtension configuration,
                                              Configuration flywayConfiguration,
                                              FlywayTelemetryManager flywayTelemetryManager) {
        // Reasons are appended as each branch fails, so the thrown message explains both the
        // build-environment route and the snapshot route.
        String errorMessage = "";

        // Checking the name first means getResolvedEnvironment is never called when no build
        // environment is named.
        final boolean hasBuildEnvironment = StringUtils.hasText(configuration.getBuildEnvironment());

        // The build-environment route is preferred over NextSnapshot; a NextSnapshot setting is
        // only looked at when this route cannot run.
        if (hasBuildEnvironment
                && StringUtils.hasText(
                        flywayConfiguration.getResolvedEnvironment(
                                        configuration.getBuildEnvironment(), ProvisionerMode.Skip, null)
                                .getUrl())) {
            // With a target URL, the build database is compared before and after migrating to
            // latest; without one, the listed applied migrations stand in for the target's
            // history.
            if (StringUtils.hasText(flywayConfiguration.getUrl())) {
                return generateChangeReportFromBuildEnvironmentAndUrl(configuration, flywayConfiguration);
            } else if (configuration.getAppliedMigrations() != null
                    && configuration.getAppliedMigrations().length > 0) {
                return generateChangeReportFromBuildEnvironmentAndAppliedMigrations(
                        configuration, flywayConfiguration);
            }

            // This route had a build URL but nothing to replay from, so the method falls through
            // to try the snapshot route.
            errorMessage +=
                    "BuildEnvironment URL detected, but both URL and Applied Migrations are empty";

        } else {
            errorMessage += "BuildEnvironment URL is empty";
        }
        // Here NextSnapshot is the target side: it is compared against either the live target
        // database or a DeployedSnapshot file.
        if (StringUtils.hasText(configuration.getNextSnapshot())) {
            if (StringUtils.hasText(flywayConfiguration.getUrl())) {
                return generateChangeReportFromNextSnapshotAndUrl(configuration, flywayConfiguration);
            } else if (StringUtils.hasText(configuration.getDeployedSnapshot())) {
                return generateChangeReportFromNextSnapshotAndDeployedSnapshot(
                        configuration, flywayConfiguration);
            }

            errorMessage += " and NextSnapshot detected, but both URL and Deployed Snapshot are empty";
        } else {
            errorMessage += " and NextSnapshot is empty";
        }

        // With nothing configured, the message reads "The Change report is not configured.
        // BuildEnvironment URL is empty and NextSnapshot is empty".
        throw new FlywayReportNotConfiguredException("Change", errorMessage);
    }

    @Override
    public DriftResult generateDriftReport(CheckConfigurationExtension configuration,
                                           Configuration flywayConfiguration,
                                           FlywayTelemetryManager flywayTelemetryManager) {
        String errorMessage = "";

        final var hasBuildEnvironment = StringUtils.hasText(configuration.getBuildEnvironment());

        // Drift always needs the live target URL; the expected state comes from a freshly migrated
        // build database or, failing that, a DeployedSnapshot file.
        if (StringUtils.hasText(flywayConfiguration.getUrl())) {
            if (hasBuildEnvironment
                    && StringUtils.hasText(
                            flywayConfiguration.getResolvedEnvironment(
                                            configuration.getBuildEnvironment(), ProvisionerMode.Skip, null)
                                    .getUrl())) {
                return generateDriftReportFromBuildEnvironmentAndUrl(
                        configuration, flywayConfiguration);
            } else if (StringUtils.hasText(configuration.getDeployedSnapshot())) {
                return generateDriftReportFromUrlAndDeployedSnapshot(configuration, flywayConfiguration);
            }

            errorMessage += "URL detected, but both BuildEnvironment URL and DeployedSnapshot are empty";
        } else {
            errorMessage += "URL is empty";
        }

        // No snapshot-only drift route exists, so a missing URL always ends here.
        throw new FlywayReportNotConfiguredException("Drift", errorMessage);
    }

    @Override
    public boolean handlesUrl(Configuration configuration, String url) {
        try {
            return RGCompareUtils.getSupportedEngines().stream()
                    .anyMatch(engine -> url.contains(":" + engine + ":"));
        } catch (Exception e) {
            LOG.warn(
                    "Error while trying to determine if URL is supported by Redgate Compare: "
                            + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean handlesSnapshot(String snapshotFilename) {
        try {
            // Supported only when the engine read from the snapshot file equals one of the
            // supported engine names.
            return RGCompareUtils.getSupportedEngines().stream()
                    .anyMatch(
                            engine -> engine.equals(RGCompareUtils.getEngineFromSnapshot(snapshotFilename)));
        } catch (Exception e) {
            LOG.warn(
                    "Error while trying to determine if snapshot is supported by Redgate Compare: "
                            + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean handlesDatabase(Configuration configuration,
                                   CheckConfigurationExtension configurationExtension) {
        // Returns false as soon as any configured input is unsupported. Inputs that are not set
        // are skipped, so with no URLs and no snapshots the result is true.
        try {
            var build =
                    configuration.getResolvedEnvironment(
                            configurationExtension.getBuildEnvironment(), ProvisionerMode.Skip, null);
            var target =
                    configuration.getResolvedEnvironment(
                            configuration.getCurrentEnvironmentName(), ProvisionerMode.Skip, null);

            // A null environment or a blank URL means there is no target to check, not that the
            // target is unsupported.
            if (target != null
                    && StringUtils.hasText(target.getUrl())
                    && !handlesUrl(configuration, target.getUrl())) {
                return false;
            }

            String buildUrl = build != null && StringUtils.hasText(build.getUrl()) ? build.getUrl() : null;
            if (StringUtils.hasText(buildUrl) && !handlesUrl(configuration, buildUrl)) {
                return false;
            }

            // Snapshot paths are resolved against the working directory, as the report paths do,
            // before the engine is read from them.
            if (StringUtils.hasText(configurationExtension.getDeployedSnapshot())
                    && !handlesSnapshot(
                            ConfigUtils.getFilenameWithWorkingDirectory(
                                    configurationExtension.getDeployedSnapshot(), configuration))) {
                return false;
            }

            return !StringUtils.hasText(configurationExtension.getNextSnapshot())
                    || handlesSnapshot(
                            ConfigUtils.getFilenameWithWorkingDirectory(
                                    configurationExtension.getNextSnapshot(), configuration));

        } catch (Exception e) {
            // Any failure, for example while resolving an environment, makes this plugin decline
            // the database instead of failing the check.
            LOG.warn(
                    "Error while trying to determine if database is supported by Redgate Compare: "
                            + e.getMessage());
            return false;
        }
    }

    @Override
    public int getPriority() {
        return PRIORITY;
    }

    @Override
    public DriftResult generateDriftReport(CheckConfigurationExtension configuration, Configuration flywayConfiguration) {
        // This two-argument form passes a null telemetry manager into the three-argument form.
        return generateDriftReport(configuration, flywayConfiguration, null);
    }

    @Override
    public CompareResult generateChangeReport(CheckConfigurationExtension configuration, Configuration flywayConfiguration) {
        // Converts the ChangesResult into a CompareResult and keeps its differences, database name
        // and timestamp. Exceptions from report selection pass through unchanged.
        ChangesResult result = generateChangeReport(configuration, flywayConfiguration, null);
        return new CompareResult(result.onlyInSource, result.onlyInTarget, result.differences, result.database, result.getTimestamp());
    }

    /**
     * The snapshot of the current environment's database, as JSON.
     */
    @Override
    public String generateSnapshot(Configuration configuration) {
        // No output file name is passed, unlike the report paths, which write named snapshot
        // files.
        return RGCompareUtils.generateSnapshot(
                configuration.getResolvedEnvironment(configuration.getCurrentEnvironmentName(), ProvisionerMode.Skip, null),
                configuration.getSchemas(),
                RGCompareUtils.getIgnoreRulesFile(configuration),
                null,
                configuration);
    }

    @Override
    public boolean handlesUrl(String url) {
        // The configuration-taking overload does not read its configuration, so passing null is
        // fine.
        return handlesUrl(null, url);
    }

    /**
     * The build database is the source, holding what the target's applied migrations should
     * produce, and the live target is compared against it.
     */
    private DriftResult generateDriftReportFromBuildEnvironmentAndUrl(
            CheckConfigurationExtension configuration, Configuration flywayConfiguration) {
        // Cleaning first makes the source snapshot reflect only the replayed migrations and no
        // leftovers from earlier runs.
        clean(flywayConfiguration, configuration);
        migrateToCurrent(flywayConfiguration, configuration);

        final var sourceFilename =
                ConfigUtils.getReportFilenameWithWorkingDirectory(flywayConfiguration)
                        + "-snapshot-source.json";
        final var targetFilename =
                ConfigUtils.getReportFilenameWithWorkingDirectory(flywayConfiguration)
                        + "-snapshot-target.json";

        var build =
                flywayConfiguration.getResolvedEnvironment(
                        configuration.getBuildEnvironment(), ProvisionerMode.Skip, null);
        var target =
                flywayConfiguration.getResolvedEnvironment(
                        flywayConfiguration.getCurrentEnvironmentName(), ProvisionerMode.Skip, null);

        RGCompareUtils.generateSnapshot(
                build,
                flywayConfiguration.getSchemas(),
                RGCompareUtils.getIgnoreRulesFile(flywayConfiguration),
                sourceFilename,
                flywayConfiguration);
        RGCompareUtils.generateSnapshot(
                target,
                flywayConfiguration.getSchemas(),
                RGCompareUtils.getIgnoreRulesFile(flywayConfiguration),
                targetFilename,
                flywayConfiguration);

        final var changesResult =
                getChangesResult(
                        sourceFilename, targetFilename, configuration.getFilterFile(), flywayConfiguration);
        return new DriftResult(changesResult);
    }

    /**
     * The DeployedSnapshot file is the source, the recorded expected state, and a fresh snapshot
     * of the live target is compared with it.
     */
    private DriftResult generateDriftReportFromUrlAndDeployedSnapshot(
            CheckConfigurationExtension configuration, Configuration flywayConfiguration) {
        final var targetFilename =
                ConfigUtils.getReportFilenameWithWorkingDirectory(flywayConfiguration)
                        + "-snapshot-target.json";

        var target =
                flywayConfiguration.getResolvedEnvironment(
                        flywayConfiguration.getCurrentEnvironmentName(), ProvisionerMode.Skip, null);

        RGCompareUtils.generateSnapshot(
                target,
                flywayConfiguration.getSchemas(),
                RGCompareUtils.getIgnoreRulesFile(flywayConfiguration),
                targetFilename,
                flywayConfiguration);

        // The source path is resolved against the working directory, as
        // getFilenameWithWorkingDirectory does in handlesDatabase, so both methods read the same
        // file.
        final var changesResult =
                getChangesResult(
                        ConfigUtils.getFilenameWithWorkingDirectory(
                                configuration.getDeployedSnapshot(), flywayConfiguration),
                        targetFilename,
                        configuration.getFilterFile(),
                        flywayConfiguration);
        return new DriftResult(changesResult);
    }

    /**
     * Only the build database is touched: the source snapshot is taken at the target's current
     * migration state, the target snapshot after migrating to latest. The difference is what
     * pending migrations would change.
     */
    private ChangesResult generateChangeReportFromBuildEnvironmentAndUrl(
            CheckConfigurationExtension configuration, Configuration flywayConfiguration) {
        final var sourceFilename =
                ConfigUtils.getReportFilenameWithWorkingDirectory(flywayConfiguration)
                        + "-snapshot-source.json";
        final var targetFilename =
                ConfigUtils.getReportFilenameWithWorkingDirectory(flywayConfiguration)
                        + "-snapshot-target.json";

        // Clean then migrateToCurrent must run before the first snapshot; reversing them would
        // snapshot an empty database.
        clean(flywayConfiguration, configuration);
        migrateToCurrent(flywayConfiguration, configuration);

        var environmentResolved =
                flywayConfiguration.getResolvedEnvironment(
                        configuration.getBuildEnvironment(), ProvisionerMode.Skip, null);
        RGCompareUtils.generateSnapshot(
                environmentResolved,
                flywayConfiguration.getSchemas(),
                RGCompareUtils.getIgnoreRulesFile(flywayConfiguration),
                sourceFilename,
                flywayConfiguration);

        // This must follow the source snapshot, because both snapshots read the same resolved
        // build environment.
        migrateToLatest(flywayConfiguration, configuration);
        RGCompareUtils.generateSnapshot(
                environmentResolved,
                flywayConfiguration.getSchemas(),
                RGCompareUtils.getIgnoreRulesFile(flywayConfiguration),
                targetFilename,
                flywayConfiguration);

        return getChangesResult(
                sourceFilename, targetFilename, configuration.getFilterFile(), flywayConfiguration);
    }

    /**
     * Like the URL variant, except that the applied migrations come from the configured list
     * instead of being read from a target database.
     */
    private ChangesResult generateChangeReportFromBuildEnvironmentAndAppliedMigrations(
            CheckConfigurationExtension configuration, Configuration flywayConfiguration) {
        final var sourceFilename =
                ConfigUtils.getReportFilenameWithWorkingDirectory(flywayConfiguration)
                        + "-snapshot-source.json";
        final var targetFilename =
                ConfigUtils.getReportFilenameWithWorkingDirectory(flywayConfiguration)
                        + "-snapshot-target.json";

        clean(flywayConfiguration, configuration);
        // If getAppliedMigrations were empty, dispatch would not reach this method, so the
        // cherry-picked migrate always runs here.
        migrateToCurrent(flywayConfiguration, configuration, configuration.getAppliedMigrations());

        var build =
                flywayConfiguration.getResolvedEnvironment(
                        configuration.getBuildEnvironment(), ProvisionerMode.Skip, null);
        RGCompareUtils.generateSnapshot(
                build,
                flywayConfiguration.getSchemas(),
                RGCompareUtils.getIgnoreRulesFile(flywayConfiguration),
                sourceFilename,
                flywayConfiguration);

        migrateToLatest(flywayConfiguration, configuration);
        RGCompareUtils.generateSnapshot(
                build,
                flywayConfiguration.getSchemas(),
                RGCompareUtils.getIgnoreRulesFile(flywayConfiguration),
                targetFilename,
                flywayConfiguration);

        return getChangesResult(
                sourceFilename, targetFilename, configuration.getFilterFile(), flywayConfiguration);
    }

    /**
     * The live target database is the source and the NextSnapshot file is the target, so the
     * report shows what moving the target to that snapshot would change.
     */
    private ChangesResult generateChangeReportFromNextSnapshotAndUrl(
            CheckConfigurationExtension configuration, Configuration flywayConfiguration) {
        final var sourceFilename =
                ConfigUtils.getReportFilenameWithWorkingDirectory(flywayConfiguration)
                        + "-snapshot-source.json";

        var target =
                flywayConfiguration.getResolvedEnvironment(
                        flywayConfiguration.getCurrentEnvironmentName(), ProvisionerMode.Skip, null);

        RGCompareUtils.generateSnapshot(
                target,
                flywayConfiguration.getSchemas(),
                RGCompareUtils.getIgnoreRulesFile(flywayConfiguration),
                sourceFilename,
                flywayConfiguration);

        return getChangesResult(
                sourceFilename,
                ConfigUtils.getFilenameWithWorkingDirectory(
                        configuration.getNextSnapshot(), flywayConfiguration),
                configuration.getFilterFile(),
                flywayConfiguration);
    }

    /**
     * Compares two existing files and opens no database for the snapshots; getChangesResult still
     * loads Flyway to look up a database name.
     */
    private ChangesResult generateChangeReportFromNextSnapshotAndDeployedSnapshot(
            CheckConfigurationExtension configuration, Configuration flywayConfiguration) {
        return getChangesResult(
                ConfigUtils.getFilenameWithWorkingDirectory(
                        configuration.getDeployedSnapshot(), flywayConfiguration),
                ConfigUtils.getFilenameWithWorkingDirectory(
                        configuration.getNextSnapshot(), flywayConfiguration),
                configuration.getFilterFile(),
                flywayConfiguration);
    }

    /**
     * cleanDisabled(false) overrides the user's setting for this run only, and environment()
     * points the clean at the build environment, so the current environment's database is not the
     * one cleaned.
     */
    private void clean(
            Configuration flywayConfiguration, CheckConfigurationExtension configuration) {
        Flyway.configure()
                .configuration(flywayConfiguration)
                .cleanDisabled(false)
                .environment(configuration.getBuildEnvironment())
                .load()
                .clean();
    }

    /**
     * Reads the applied migrations through the configuration as passed, which is the current
     * environment, before the build environment is chosen for migrating.
     */
    public void migrateToCurrent(
            Configuration flywayConfiguration, CheckConfigurationExtension configuration) {
        final var appliedMigrations =
                MigrationUtils.getAppliedMigrations(flywayConfiguration);
        migrateToCurrent(flywayConfiguration, configuration, appliedMigrations);
    }

    private void migrateToLatest(
            Configuration flywayConfiguration, CheckConfigurationExtension configuration) {
        // A plain migrate on the build environment brings it to the newest available migrations,
        // with validation left as configured.
        Flyway.configure()
                .configuration(flywayConfiguration)
                .environment(configuration.getBuildEnvironment())
                .load()
                .migrate();
    }

    private void migrateToCurrent(
            Configuration flywayConfiguration,
            CheckConfigurationExtension configuration,
            String[] appliedMigrations) {
        // An empty list does nothing, so after a clean the build database stays empty.
        if (appliedMigrations.length > 0) {
            try {
                // Validation is switched off for this load only; the configuration passed in keeps
                // its own setting.
                final var flyway =
                        Flyway.configure()
                                .configuration(flywayConfiguration)
                                .validateOnMigrate(false)
                                .environment(configuration.getBuildEnvironment())
                                .load();
                final var cherryPickConfig =
                        flyway
                                .getConfiguration()
                                .getPluginRegister()
                                .getPlugin(CherryPickConfigurationExtension.class);
                // Sets the cherry-pick list on the extension read from the loaded Flyway's plugin
                // register, so migrate applies only the listed migrations.
                cherryPickConfig.setCherryPick(List.of(appliedMigrations));
                flyway.migrate();
            } catch (FlywayException e) {
                // The message is reworded to refer to version/description. For example, "No
                // matching migrations found for pattern: 2.1" becomes "No matching migrations
                // found for version/description: 2.1" plus a hint about baseline entries. Other
                // failures are rethrown unchanged.
                if (e.getMessage().startsWith("No matching migrations found for pattern:")) {
                    final var exceptionMessage =
                            e.getMessage().replace("pattern:", "version/description:");
                    throw new FlywayException(
                            exceptionMessage
                                    + "\nIf this corresponds to a baseline entry, you can provide a V or B script at this version to continue",
                            e);
                } else {
                    throw e;
                }
            }
        }
    }

    private static String getDatabaseName(Flyway flyway) {
        // try-with-resources closes the connection on both the return and the error path.
        try (var conn = flyway.getConfiguration().getDataSource().getConnection()) {
            String catalog = conn.getCatalog();
            // Uses the catalog when the driver reports one; otherwise it falls back to the
            // connection URL with credentials redacted.
            return catalog != null ? catalog : DatabaseTypeRegister.redactJdbcUrl(conn.getMetaData().getURL());
        } catch (Exception e) {
            // Any failure, including being unable to connect, gives a fixed placeholder, so a
            // report is still produced.
            return "Unable to retrieve database name";
        }
    }

    private static ChangesResult getChangesResult(
            String sourceFilename,
            String targetFilename,
            String configuredFilterFile,
            Configuration flywayConfiguration) {
        // Expects a JSON array text, which parseJsonArray turns into the entries passed to
        // generateChangesResult.
        String compareResult =
                RGCompareUtils.getCompareResult(
                        sourceFilename, targetFilename, configuredFilterFile, flywayConfiguration);
        // Flyway is loaded from the configuration without switching environments, so the name
        // comes from that configuration's own data source, not the build environment.
        var databaseName = getDatabaseName(Flyway.configure().configuration(flywayConfiguration).load());
        return ChangesResultUtils.generateChangesResult(
                JsonUtils.parseJsonArray(compareResult), databaseName);
    }
}

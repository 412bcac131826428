/*
 * Runs the "drift" command in several steps, each in its own telemetry span. It records where the
 * deployed snapshot comes from, checks the license, and asks the compare engine for a drift
 * report. It then removes Flyway's own history objects from the report, logs a summary and, for
 * service-sourced snapshots, publishes the result. Failures in the license check, fail-on-drift or
 * publishing steps are attached to the returned DriftResult instead of being thrown.
 */
package org.flywaydb.check.drift;

import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import org.flywaydb.check.CheckConfigurationExtension;
import org.flywaydb.check.CheckTasksPlugin;
import org.flywaydb.check.changes.ChangesResult;
import org.flywaydb.check.changes.ChangesSource;
import org.flywaydb.check.drift.teams.ServiceDriftResultConverter;
import org.flywaydb.check.exception.DriftDetectedException;
import org.flywaydb.check.utils.ChangesResultUtils;
import org.flywaydb.check.utils.CompareEngineUtils;
import org.flywaydb.check.utils.HtmlResultUtils;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.TelemetrySpan;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.extensibility.EventTelemetryModel;
import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.extensibility.Tier;
import org.flywaydb.core.internal.util.StringUtils;
import org.flywaydb.core.internal.util.TelemetryUtils;
import org.flywaydb.publish.redgate.teams.DriftResultDto;
import org.flywaydb.publish.redgate.teams.DriftResultPublisher;

public class DriftCommandExtension implements CommandExtension {

    private static final Log LOG = LogFactory.getLog(DriftCommandExtension.class);

    public static final String COMMAND = "drift";

    @Override
    public boolean handlesCommand(final String command) {
        return command.equals(COMMAND);
    }

    public boolean handlesParameter(final String parameter) {
        // Returns false for every parameter, so this command claims none of its own.
        return false;
    }

    @Override
    @SneakyThrows
    public OperationResult handle(final String command, final Configuration config, final List<String> flags) throws FlywayException {

        CheckConfigurationExtension checkConfig = config.getPluginRegister()
                .getPlugin(CheckConfigurationExtension.class);

        FlywayTelemetryManager flywayTelemetryManager = TelemetryUtils.getTelemetryManager(config);
        // This span only tags telemetry. The source stays NONE when no deployed snapshot is set;
        // otherwise it is FLYWAYSERVICE or FILESYSTEM, depending on where the snapshot is loaded
        // from.
        TelemetrySpan.trackSpan(new DriftTelemetryModel("drift-snapshot-source-check", flywayTelemetryManager), (telemetryModel) -> {
            if (StringUtils.hasText(checkConfig.getDeployedSnapshot())) {
                telemetryModel.setDeployedSnapshotSource(checkConfig.isDeployedSnapshotFromService() ?
                        DriftTelemetryModel.DeployedSnapshotSource.FLYWAYSERVICE : DriftTelemetryModel.DeployedSnapshotSource.FILESYSTEM);
            }
            return null;
        });

        try {
            TelemetrySpan.trackSpan(new EventTelemetryModel("drift-license-guard", flywayTelemetryManager), (telemetryModel) -> {
                // The Enterprise license check is skipped when the deployed snapshot comes from
                // the service.
                boolean shouldDoLicenseCheck = !checkConfig.isDeployedSnapshotFromService();
                if (shouldDoLicenseCheck) {
                    LicenseGuard.guard(config, Collections.singletonList(Tier.ENTERPRISE), "flyway check -drift");
                }
                return null;
            });
        } catch (Exception e) {
            DriftResult driftResult = new DriftResult();
            driftResult.setException(e);
            driftResult.setLicenseFailed(true);
            return driftResult;
        }

        return TelemetrySpan.trackSpan(new DriftTelemetryModel("generate-drift-report", flywayTelemetryManager), (telemetryModel) -> {
            CheckTasksPlugin checkTasksPlugin = CompareEngineUtils.getCompareEngine(config, checkConfig, "drift");
            DriftResult driftResult = checkTasksPlugin.generateDriftReport(config);

            // Usage is recorded under a key chosen by whether changes come from migrations or from
            // the schema model.
            LicenseGuard.submitPur(config, checkConfig.getChangesSource() == ChangesSource.MIGRATIONS ?
                    "migrations.check.drift" : "schema-model.check.drift", null);

            // Flyway's own schema history table and its index are not reported as drift
            driftResult = new DriftResult(ChangesResultUtils.filterObject(
                    ChangesResultUtils.filterObject(driftResult, config.getTable()), config.getTable() + "_s_idx"));

            // This uses the filtered result, so history-table changes alone never count as drift.
            // For example, with table flyway_schema_history, the objects flyway_schema_history and
            // flyway_schema_history_s_idx are removed before the DriftResult constructor computes
            // the flag.
            telemetryModel.setDriftDetected(driftResult.driftDetected);

            HtmlResultUtils.logSummary("Drift report summary:", getSummaryText(driftResult), driftResult, config);

            try {
                if (LicenseGuard.isLicensed(config, List.of(Tier.ENTERPRISE))) {
                    // Fail-on-drift only applies under an Enterprise license. The thrown
                    // DriftDetectedException skips the publishing block and is caught below and
                    // stored on the result.
                    if (driftResult.driftDetected && checkConfig.isFailOnDrift()) {
                        throw new DriftDetectedException("Drift detected");
                    }
                }

                if (checkConfig.isDeployedSnapshotFromService()) {
                    // Only service-sourced snapshots are published, after usage is recorded as
                    // drift or no-drift.
                    LicenseGuard.submitPur(config, driftResult.driftDetected ? "check.drift-on-migrate.drift" :
                            "check.drift-on-migrate.no-drift", null);
                    if (driftResult.driftDetected) {
                        LOG.warn("Drift detected! Objects on this database have changed since the last time you ran migrate.");
                    }
                    DriftResultDto driftResultDto = ServiceDriftResultConverter.convert(driftResult);
                    DriftResultPublisher driftResultPublisher = new DriftResultPublisher();
                    driftResultPublisher.publish(config, driftResultDto);
                }

            } catch (Exception e) {
                // Errors from these steps do not escape; they are attached to the result that is
                // still returned.
                driftResult.setException(e);
            }

            return driftResult;
        });
    }

    /**
     * Target-only objects count as added and source-only objects as deleted. For example, 2, 1 and
     * 0 entries give "Added: 2        Deleted: 1        Modified: 0".
     */
    private String getSummaryText(ChangesResult result) {
        return "Added: " + result.onlyInTarget.size()
               + "        Deleted: " + result.onlyInSource.size()
               + "        Modified: " + result.differences.size();
    }
}

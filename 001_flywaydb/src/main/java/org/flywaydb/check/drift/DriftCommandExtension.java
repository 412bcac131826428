/*
 * Runs the drift check as a plugin command. It first checks the license, then picks a compare
 * engine from the registered plugins and asks it for a drift report. It strips the schema history
 * table's own objects from that report, logs a summary and returns the result. The whole run sits
 * inside a telemetry event that records any exception.
 */
package org.flywaydb.check.drift;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.flywaydb.LicenseGuard;
import org.flywaydb.check.CheckConfigurationExtension;
import org.flywaydb.check.CompareEngine;
import org.flywaydb.check.utils.CompareEngineUtils;
import org.flywaydb.check.utils.CompareResultUtils;
import org.flywaydb.check.utils.HtmlResultUtils;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.extensibility.EventTelemetryModel;
import org.flywaydb.core.internal.license.Edition;

public class DriftCommandExtension implements CommandExtension {
    public static final String COMMAND = "drift";

    @Override
    public boolean handlesCommand(String command) {
        // Matches only the exact, case-sensitive command name "drift".
        return command.equals(COMMAND);
    }

    public boolean handlesParameter(String parameter) {
        // Claims no parameters, so none are routed to this extension.
        return false;
    }

    @Override
    public OperationResult handle(String command, Configuration config, List<String> flags, FlywayTelemetryManager flywayTelemetryManager) throws FlywayException {
        // Runs before the telemetry model is opened, so a license rejection is not recorded as a
        // failed drift event.
        LicenseGuard.guard(config, Collections.singletonList(Edition.TIER3), "flyway check -drift");
        try (EventTelemetryModel telemetryModel = new EventTelemetryModel(COMMAND, flywayTelemetryManager)) {
            try {
                CheckConfigurationExtension configurationExtension = config.getPluginRegister().getPlugin(CheckConfigurationExtension.class);
                // Engines are put in their natural order before being handed to the selector.
                List<CompareEngine> compareEngines = config.getPluginRegister().getPlugins(CompareEngine.class)
                        .stream()
                        .sorted()
                        .collect(Collectors.toList());

                CompareEngine compareEngine = CompareEngineUtils.getCompareEngine(configurationExtension, compareEngines, COMMAND);

                // The engine's report is filtered next, and the filtered result is wrapped in a
                // new DriftResult. That recomputes driftDetected, so the history table and its
                // "_s_idx" object alone never count as drift.
                DriftResult driftResult = compareEngine.generateDriftReport(configurationExtension, config);
                // Leave the schema history table objects out of the report
                driftResult = new DriftResult(CompareResultUtils.filterObject(
                        CompareResultUtils.filterObject(driftResult, config.getTable()),
                        config.getTable() + "_s_idx"));

                HtmlResultUtils.logSummary("Drift report summary:", driftResult, config);
                return driftResult;
            } catch (Exception e) {
                // Record the failure in telemetry before rethrowing
                telemetryModel.setException(e);
                throw e;
            }
        }
    }
}

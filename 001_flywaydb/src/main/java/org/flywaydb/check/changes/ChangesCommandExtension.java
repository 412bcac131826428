/*
 * Runs the 'changes' command by checking the licence tier, choosing a compare engine from the
 * registered plugins, and having it build a change report. The report then has two objects removed
 * and a summary logged before it is returned as the operation result. One EventTelemetryModel
 * spans the whole run and is closed when handle exits. Any exception is stored on it before being
 * rethrown.
 */
package org.flywaydb.check.changes;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.flywaydb.LicenseGuard;
import org.flywaydb.check.CheckConfigurationExtension;
import org.flywaydb.check.CompareEngine;
import org.flywaydb.check.result.CompareResult;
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

/**
 * Handles the 'changes' command. Generates a change report and filters out Flyway's own schema history table and its index.
 */
public class ChangesCommandExtension implements CommandExtension {

    public static final String COMMAND = "changes";

    @Override
    public boolean handlesCommand(String command) {
        return command.equals(COMMAND);
    }

    public boolean handlesParameter(String parameter) {
        return false;
    }

    @Override
    public OperationResult handle(String command, Configuration config, List<String> flags,
            FlywayTelemetryManager flywayTelemetryManager) throws FlywayException {
        // The inner try sits inside the resource block, so setException runs before the telemetry
        // model is closed, and the close still happens on failure.
        try (EventTelemetryModel telemetryModel = new EventTelemetryModel("change", flywayTelemetryManager)) {
            try {
                // The licence check comes first, so no plugin lookup or comparison work starts for
                // an unlicensed edition.
                LicenseGuard.guard(config, Collections.singletonList(Edition.TIER3),
                        "flyway check -changes");
                CheckConfigurationExtension configurationExtension = (CheckConfigurationExtension)config.getPluginRegister().getPlugin(CheckConfigurationExtension.class); 
                // sorted() without a comparator uses natural ordering, so the CompareEngine
                // plugins must be Comparable; this gives getCompareEngine a list in a fixed order.
                List<CompareEngine> compareEngines = config.getPluginRegister()
                    .getPlugins(CompareEngine.class)
                    .stream()
                    .sorted()
                    .collect(Collectors.toList());

                CompareEngine compareEngine = CompareEngineUtils.getCompareEngine(configurationExtension, compareEngines, COMMAND);

                CompareResult compareResult = compareEngine.generateChangeReport(configurationExtension, config);
                // Filtering is applied twice, first by the exact table name and then by that name
                // plus "_s_idx"; for a table "history" the second removes "history_s_idx".
                compareResult = CompareResultUtils.filterObject(compareResult, config.getTable());
                compareResult = CompareResultUtils.filterObject(compareResult, config.getTable() + "_s_idx");

                HtmlResultUtils.logSummary("Change report summary:", compareResult, config);

                return compareResult;
            } catch (Exception e) {
                telemetryModel.setException(e);
                throw e;
            }
        }
        
    }
    
}

/*
 * Runs the "changes" check command. handle first checks the license inside its own telemetry span,
 * then runs changes inside a ChangesTelemetryModel span; both stages turn any exception into a
 * ChangesResult that carries it instead of throwing. changes asks a compare engine for a change
 * report, reports usage, filters objects tied to the configured table out of the report, and logs
 * a summary built by getSummaryText before returning the result.
 */
package org.flywaydb.check.changes;

import java.util.Collections;
import java.util.List;

import org.flywaydb.check.CheckConfigurationExtension;
import org.flywaydb.check.CheckTasksPlugin;
import org.flywaydb.check.utils.ChangesResultUtils;
import org.flywaydb.check.utils.CompareEngineUtils;
import org.flywaydb.check.utils.HtmlResultUtils;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.TelemetrySpan;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.extensibility.EventTelemetryModel;
import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.extensibility.Tier;
import org.flywaydb.core.internal.util.TelemetryUtils;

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
    public OperationResult handle(String command, Configuration configuration, List<String> flags) throws FlywayException{
        try {
            // The license check runs first so that a failure returns early with licenseFailed set,
            // letting callers tell a licensing failure apart from a failure of the comparison
            // itself; the lambda returns null because only a thrown exception matters.
            TelemetrySpan.trackSpan(new EventTelemetryModel("changes-license-guard",
                            TelemetryUtils.getTelemetryManager(configuration)), telemetryModel -> {
                LicenseGuard.guard(configuration, Collections.singletonList(Tier.ENTERPRISE), "flyway check -changes");
                return null;
            });
        } catch (Exception e) {
            ChangesResult changesResult = new ChangesResult();
            changesResult.setException(e);
            changesResult.setLicenseFailed(true);
            return changesResult;
        }
        try {
            FlywayTelemetryManager flywayTelemetryManager = TelemetryUtils.getTelemetryManager(configuration);
            return TelemetrySpan.trackSpan(new ChangesTelemetryModel(flywayTelemetryManager), telemetryModel -> changes(configuration, flywayTelemetryManager));
        } catch (Exception e) {
            ChangesResult changesResult = new ChangesResult();
            changesResult.setException(e);
            return changesResult;
        }
    }

    private ChangesResult changes(Configuration configuration, FlywayTelemetryManager flywayTelemetryManager) {
        CheckConfigurationExtension checkConfig = configuration.getPluginRegister().getPlugin(CheckConfigurationExtension.class);
        CheckTasksPlugin checkTasksPlugin = CompareEngineUtils.getCompareEngine(configuration, checkConfig, COMMAND);
        ChangesResult changesResult = checkTasksPlugin.generateChangeReport(configuration);
        // Any changes source other than MIGRATIONS, including an unset one, selects the
        // schema-model key.
        LicenseGuard.submitPur(configuration, checkConfig.getChangesSource() == ChangesSource.MIGRATIONS ? "migrations.check.changes" : "schema-model.check.changes", null);
        // Filters three names from the report: the configured table, that name plus "_s_idx", and
        // the qualified form; for table "flyway_schema_history" these are "flyway_schema_history",
        // "flyway_schema_history_s_idx" and "flyway_schema_history.flyway_schema_history_s_idx".
        changesResult = ChangesResultUtils.filterObject(ChangesResultUtils.filterObject(changesResult, configuration.getTable()), configuration.getTable() + "_s_idx");
        changesResult = ChangesResultUtils.filterObject(changesResult, configuration.getTable() + "." + configuration.getTable() + "_s_idx");

        HtmlResultUtils.logSummary("Change report summary:", getSummaryText(changesResult), changesResult, configuration);
        return changesResult;
    }

    private String getSummaryText(ChangesResult result) {
        // An empty summary is returned when any list is unset. Otherwise objects only in the
        // target count as added and objects only in the source count as deleted, so 2, 1 and 3
        // entries give "Added: 2 Deleted: 1 Modified: 3".
        if (result.onlyInTarget == null || result.onlyInSource == null || result.differences == null) {
            return "";
        }
        return "Added: " + result.onlyInTarget.size()
               + "        Deleted: " + result.onlyInSource.size()
               + "        Modified: " + result.differences.size();
    }
}

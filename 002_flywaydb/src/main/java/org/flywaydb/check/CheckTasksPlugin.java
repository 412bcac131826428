/*
 * Sets out the plugin contract for producing the check command's changes and drift reports and for
 * saying which databases, URLs and snapshot files a plugin serves. The configuration-only forms
 * look up the CheckConfigurationExtension in the configuration's plugin register, get the
 * telemetry manager from TelemetryUtils, and pass both to the longer forms. The longer forms drop
 * both and call back to the configuration-only forms. handlesUrl has no default, so every
 * implementation must supply it.
 */
package org.flywaydb.check;

import org.flywaydb.check.changes.ChangesResult;
import org.flywaydb.check.drift.DriftResult;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.Plugin;
import org.flywaydb.core.internal.util.TelemetryUtils;

/**
 * Each form of the report and handlesDatabase methods calls the other, so an implementation overrides one.
 */
public interface CheckTasksPlugin extends Plugin {
    /**
     * The extension and telemetry manager are ignored here, so an implementation that overrides
     * only the configuration-only form never sees a caller-supplied extension.
     */
    default ChangesResult generateChangeReport(CheckConfigurationExtension config, Configuration flywayConfig, FlywayTelemetryManager flywayTelemetryManager) {
        return generateChangeReport(flywayConfig);
    }

    default DriftResult generateDriftReport(CheckConfigurationExtension config, Configuration flywayConfig, FlywayTelemetryManager flywayTelemetryManager) {
        return generateDriftReport(flywayConfig);
    }

    default ChangesResult generateChangeReport(Configuration flywayConfig) {
        // Looks the extension up again on each call instead of holding it, then lets the
        // three-argument form do the work.
        return generateChangeReport(flywayConfig.getPluginRegister().getPlugin(CheckConfigurationExtension.class), flywayConfig, TelemetryUtils.getTelemetryManager(flywayConfig));
    }

    default DriftResult generateDriftReport(Configuration flywayConfig) {
        return generateDriftReport(flywayConfig.getPluginRegister().getPlugin(CheckConfigurationExtension.class), flywayConfig, TelemetryUtils.getTelemetryManager(flywayConfig));
    }

    boolean handlesUrl(Configuration configuration, String url);

    default boolean handlesDatabase(Configuration configuration, CheckConfigurationExtension config) {
        return handlesDatabase(configuration);
    }

    default boolean handlesDatabase(Configuration configuration) {
        return handlesDatabase(configuration, configuration.getPluginRegister().getPlugin(CheckConfigurationExtension.class));
    }

    /**
     * By default no snapshot file is claimed, so an implementation handles snapshots only if it
     * overrides this method.
     */
    default boolean handlesSnapshot(String snapshotFilename) {
        return false;
    }
}

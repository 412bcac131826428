package org.flywaydb.check;

import org.flywaydb.check.changes.ChangesResult;
import org.flywaydb.check.drift.DriftResult;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.Plugin;

public interface CheckTasksPlugin extends Plugin {
    /**
     * The config argument carries check settings; flywayConfig carries the main Flyway settings
     * the report reads from.
     */
    ChangesResult generateChangeReport(CheckConfigurationExtension config, Configuration flywayConfig, FlywayTelemetryManager flywayTelemetryManager);

    DriftResult generateDriftReport(CheckConfigurationExtension config, Configuration flywayConfig, FlywayTelemetryManager flywayTelemetryManager);

    /**
     * Lets the caller pick the plugin that can work with the given database URL.
     */
    boolean handlesUrl(Configuration configuration, String url);

    boolean handlesDatabase(Configuration configuration, CheckConfigurationExtension config);
}

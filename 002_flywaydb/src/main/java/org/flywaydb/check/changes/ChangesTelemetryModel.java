/*
 * Telemetry event named "change" for a changes run, which also records whether a legacy check
 * environment variable is present.
 */
package org.flywaydb.check.changes;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.extensibility.EventTelemetryModel;

public class ChangesTelemetryModel extends EventTelemetryModel {
    @Getter @Setter
    private boolean legacyCheckEnabled = System.getenv("REDGATE_FLYWAY_LEGACY_CHECK") != null;

    public ChangesTelemetryModel(FlywayTelemetryManager flywayTelemetryManager) {
        super("change", flywayTelemetryManager);
    }
}

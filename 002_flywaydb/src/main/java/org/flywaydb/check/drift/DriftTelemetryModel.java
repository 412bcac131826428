/*
 * Telemetry event for drift steps. It adds whether drift was found, where the deployed snapshot
 * came from, and whether a legacy-check environment variable is set.
 */
package org.flywaydb.check.drift;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.extensibility.EventTelemetryModel;

@Setter
@Getter
public class DriftTelemetryModel extends EventTelemetryModel {

    /**
     * Fixed when the model is built; any value of the variable, even an empty one, makes it true.
     */
    private boolean legacyCheckEnabled = System.getenv("REDGATE_FLYWAY_LEGACY_CHECK") != null;
    public boolean driftDetected;
    public DeployedSnapshotSource deployedSnapshotSource = DeployedSnapshotSource.NONE;

    public DriftTelemetryModel(String operationName, FlywayTelemetryManager flywayTelemetryManager) {
        super(operationName, flywayTelemetryManager);
    }

    /**
     * Reports the lowercase string, such as "none", instead of the enum constant.
     */
    public String getDeployedSnapshotSource() { return deployedSnapshotSource.getValue(); }

    public enum DeployedSnapshotSource {
        FILESYSTEM("filesystem"), FLYWAYSERVICE("flywayservice"), NONE("none");
        @Getter
        private final String value;

        DeployedSnapshotSource(String value) {
            this.value = value;
        }
    }
}

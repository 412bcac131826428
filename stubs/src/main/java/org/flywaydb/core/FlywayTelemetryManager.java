// Stand-in for the host's telemetry manager: a no-op.
package org.flywaydb.core;

public class FlywayTelemetryManager {
    /**
     * Does nothing here, unlike Flyway, which records these values for telemetry.
     */
    public void notifyDatabaseChanged(String databaseEngine, String databaseVersion, String connectionType) {
    }
}

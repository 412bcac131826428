// Stand-in for the host's telemetry helper: telemetry is off, so there is no manager.
package org.flywaydb.core.internal.util;

import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.api.configuration.Configuration;

public class TelemetryUtils {
    public static FlywayTelemetryManager getTelemetryManager(Configuration configuration) {
        return null;
    }
}

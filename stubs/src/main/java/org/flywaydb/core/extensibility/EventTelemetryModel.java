// Stand-in for the host's telemetry event: a plain holder, nothing is sent.
package org.flywaydb.core.extensibility;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.FlywayTelemetryManager;

@Getter
@Setter
public class EventTelemetryModel implements AutoCloseable {
    private final String operationName;
    private Exception exception;

    public EventTelemetryModel(String operationName, FlywayTelemetryManager flywayTelemetryManager) {
        this.operationName = operationName;
    }

    /**
     * Unlike Flyway, closing sends no event.
     */
    @Override
    public void close() {
    }
}

// Stand-in for the host's telemetry span: runs the work and records its exception on the model.
package org.flywaydb.core;

import java.util.function.Function;

import org.flywaydb.core.extensibility.EventTelemetryModel;

public class TelemetrySpan {
    public static <T extends EventTelemetryModel, R> R trackSpan(T telemetryModel, Function<T, R> work) {
        try (telemetryModel) {
            return work.apply(telemetryModel);
        } catch (RuntimeException e) {
            telemetryModel.setException(e);
            throw e;
        }
    }
}

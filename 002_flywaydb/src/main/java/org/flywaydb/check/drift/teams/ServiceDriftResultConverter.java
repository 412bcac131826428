/*
 * Copies a DriftResult into the transfer object that the drift publisher sends to the service,
 * converting each of the three difference lists element by element.
 */
package org.flywaydb.check.drift.teams;

import java.time.Instant;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.flywaydb.check.ComparisonDifference;
import org.flywaydb.check.drift.DriftResult;
import org.flywaydb.publish.redgate.teams.ComparisonDifferenceDto;
import org.flywaydb.publish.redgate.teams.DriftResultDto;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ServiceDriftResultConverter {
    /**
     * The timestamp is taken at conversion time, not from the result. The lists go in the order
     * source-only, target-only, then modified, and Stream.toList makes each one unmodifiable.
     */
    public static DriftResultDto convert(DriftResult driftResult) {
        return new DriftResultDto(
                Instant.now(),
                driftResult.driftDetected,
                driftResult.database,
                driftResult.onlyInSource.stream().map(ServiceDriftResultConverter::convert).toList(),
                driftResult.onlyInTarget.stream().map(ServiceDriftResultConverter::convert).toList(),
                driftResult.differences.stream().map(ServiceDriftResultConverter::convert).toList()
        );
    }

    /**
     * Carries the object type, name, schema and before and after definitions over one to one.
     */
    private static ComparisonDifferenceDto convert(ComparisonDifference comparisonDifference) {
        return new ComparisonDifferenceDto(
                comparisonDifference.objectType(),
                comparisonDifference.name(),
                comparisonDifference.schema(),
                comparisonDifference.definitionBefore(),
                comparisonDifference.definitionAfter()
        );
    }
}

// Stand-in for the service's drift result message.
package org.flywaydb.publish.redgate.teams;

import java.time.Instant;
import java.util.List;

public record DriftResultDto(Instant timestamp, boolean driftDetected, String database,
                             List<ComparisonDifferenceDto> onlyInSource, List<ComparisonDifferenceDto> onlyInTarget,
                             List<ComparisonDifferenceDto> differences) {
}

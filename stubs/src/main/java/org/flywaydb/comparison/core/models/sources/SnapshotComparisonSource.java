// Stand-in for the comparison core's snapshot file side.
package org.flywaydb.comparison.core.models.sources;

import java.nio.file.Path;
import java.util.List;

public record SnapshotComparisonSource(Path path, List<String> schemas) implements ComparisonSource {
}

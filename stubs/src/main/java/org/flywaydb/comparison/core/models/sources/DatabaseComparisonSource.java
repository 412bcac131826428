// Stand-in for the comparison core's live database side.
package org.flywaydb.comparison.core.models.sources;

import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;

public record DatabaseComparisonSource(ResolvedEnvironment environment) implements ComparisonSource {
}

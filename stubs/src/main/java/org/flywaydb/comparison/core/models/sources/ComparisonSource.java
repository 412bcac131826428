// Stand-in for the comparison core's side of a comparison.
package org.flywaydb.comparison.core.models.sources;

public interface ComparisonSource {
}

/*
 * Removes every difference whose name equals the given object name from all three lists of a
 * comparison result. It returns a new result with the same database and a fresh timestamp, and
 * leaves the input's lists unchanged.
 */
package org.flywaydb.check.utils;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.flywaydb.check.ComparisonDifference;
import org.flywaydb.check.result.CompareResult;

public class CompareResultUtils {
    public static CompareResult filterObject(CompareResult result, String object) {
        // Matching is exact and case-sensitive; a null object matches nothing, so every entry is
        // kept.
        List<ComparisonDifference> filteredSource = result.onlyInSource.stream()
                .filter(o -> !o.name.equals(object))
                .collect(Collectors.toList());
        List<ComparisonDifference> filteredTarget = result.onlyInTarget.stream()
                .filter(o -> !o.name.equals(object))
                .collect(Collectors.toList());
        List<ComparisonDifference> filteredDifferences = result.differences.stream()
                .filter(o -> !o.name.equals(object))
                .collect(Collectors.toList());
        return new CompareResult(filteredSource, filteredTarget, filteredDifferences,
                result.database, LocalDateTime.now());
    }
}

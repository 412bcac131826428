/*
 * Sorts schema-comparison differences into a ChangesResult, grouped by kind of change, and stamps
 * it with the database name and the current time. Each difference goes through
 * getComparisonDifference, which takes the object's name and schema from the from side, or from
 * the to side when from is null, and keeps both definitions.
 */
package org.flywaydb.check.utils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.flywaydb.check.ComparisonDifference;
import org.flywaydb.check.changes.ChangesResult;
import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.comparison.core.models.DifferenceObject;

public class CompareResultConverter {
    public static ChangesResult getCompareResult(Iterable<Difference> differenceList, String database) {
        List<ComparisonDifference> onlyInSource = new ArrayList<>();
        List<ComparisonDifference> onlyInTarget = new ArrayList<>();
        List<ComparisonDifference> differences = new ArrayList<>();

        for (Difference difference : differenceList) {
            // A difference whose type is not ADD, DELETE or EDIT matches no case and is left out
            // of all three lists.
            switch (difference.differenceType()) {
                case ADD -> onlyInSource.add(CompareResultConverter.getComparisonDifference(difference));
                case DELETE -> onlyInTarget.add(CompareResultConverter.getComparisonDifference(difference));
                case EDIT -> differences.add(CompareResultConverter.getComparisonDifference(difference));
            }
        }

        return new ChangesResult(onlyInSource, onlyInTarget, differences, database, LocalDateTime.now());
    }

    private static ComparisonDifference getComparisonDifference(Difference difference) {
        // At least one of from or to must be non-null, or object.name() below fails; only the name
        // and schema come from this pick, while each definition is taken from its own side and is
        // null where that side is absent.
        DifferenceObject object = Optional.ofNullable(difference.from()).orElse(difference.to());
        return new ComparisonDifference(
                difference.objectType(),
                object.name(),
                object.schema(),
                Optional.ofNullable(difference.from()).map(DifferenceObject::definition).orElse(null),
                Optional.ofNullable(difference.to()).map(DifferenceObject::definition).orElse(null)
        );
    }
}

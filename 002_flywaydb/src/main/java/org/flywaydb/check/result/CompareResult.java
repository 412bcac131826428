/*
 * Result of a comparison, reported under the operation name "changes". It holds three lists of
 * differences: objects found only in the source, objects found only in the target, and objects
 * present in both but different. It also holds the database name. Fields are public and settable,
 * so engines can fill the result in step by step.
 */
package org.flywaydb.check.result;

import java.time.LocalDateTime;
import java.util.List;

import org.flywaydb.check.ComparisonDifference;
import org.flywaydb.core.api.output.HtmlResult;

public class CompareResult extends HtmlResult {
    public List<ComparisonDifference> onlyInSource;
    public List<ComparisonDifference> onlyInTarget;
    public List<ComparisonDifference> differences;
    public String database;

    public CompareResult() {
        // The timestamp is taken when the object is built, not when the comparison runs.
        super(LocalDateTime.now(), "changes");
    }

    /**
     * Lets subclasses report under an operation name other than "changes".
     */
    protected CompareResult(LocalDateTime timestamp, String operation) {
        super(timestamp, operation);
    }

    public CompareResult(List<ComparisonDifference> onlyInSource, List<ComparisonDifference> onlyInTarget, List<ComparisonDifference> differences, String database, LocalDateTime timestamp) {
        super(timestamp, "changes");

        this.onlyInSource = onlyInSource;
        this.onlyInTarget = onlyInTarget;
        this.differences = differences;
        this.database = database;
    }

    /**
     * The copy reuses the same list objects, so changing a list through one result also shows in
     * the other.
     */
    public CompareResult(CompareResult compareResult) {
        this(compareResult.onlyInSource, compareResult.onlyInTarget, compareResult.differences, compareResult.database, compareResult.getTimestamp());
    }

    public void setOnlyInSource(List<ComparisonDifference> onlyInSource) {
        this.onlyInSource = onlyInSource;
    }

    public void setOnlyInTarget(List<ComparisonDifference> onlyInTarget) {
        this.onlyInTarget = onlyInTarget;
    }

    public void setDifferences(List<ComparisonDifference> differences) {
        this.differences = differences;
    }

    public void setDatabase(String database) {
        this.database = database;
    }
}

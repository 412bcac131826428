/*
 * Holds the outcome of a schema comparison for one database: items only in the source, items only
 * in the target, and items present in both that differ. Every public constructor tags the result
 * with the operation name "changes". The copy constructor shares the three list references with
 * the original rather than building new lists.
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

    /**
     * Stamps the result with the current time; the lists and database stay null until the setters
     * fill them.
     */
    public CompareResult() {
        super(LocalDateTime.now(), "changes");
    }

    protected CompareResult(LocalDateTime timestamp, String operation) {
        super(timestamp, operation);
    }

    public CompareResult(List<ComparisonDifference> onlyInSource, List<ComparisonDifference> onlyInTarget,
                         List<ComparisonDifference> differences, String database, LocalDateTime timestamp) {
        super(timestamp, "changes");
        this.onlyInSource = onlyInSource;
        this.onlyInTarget = onlyInTarget;
        this.differences = differences;
        this.database = database;
    }

    /**
     * The copy keeps the original's timestamp rather than taking the current time.
     */
    public CompareResult(CompareResult compareResult) {
        this(compareResult.onlyInSource,
                compareResult.onlyInTarget,
                compareResult.differences,
                compareResult.database,
                compareResult.timestamp);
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

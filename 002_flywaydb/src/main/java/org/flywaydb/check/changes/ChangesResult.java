/*
 * Holds the outcome of a changes comparison as an HtmlResult tagged with the "changes" command:
 * objects only in the source, objects only in the target, the differing ones, and the database
 * name. The lists stay null until set, unless they are supplied through the full constructor.
 */
package org.flywaydb.check.changes;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import lombok.Setter;

import org.flywaydb.check.ComparisonDifference;
import org.flywaydb.core.api.output.HtmlResult;

public class ChangesResult extends HtmlResult {
    @Setter
    public List<ComparisonDifference> onlyInSource;
    @Setter
    public List<ComparisonDifference> onlyInTarget;
    @Setter
    public List<ComparisonDifference> differences;
    @Setter
    public String database;

    public ChangesResult() {
        super(LocalDateTime.now(), ChangesCommandExtension.COMMAND);
    }

    protected ChangesResult(LocalDateTime timestamp, String command) {
        super(timestamp, command);
    }

    public ChangesResult(List<ComparisonDifference> onlyInSource, List<ComparisonDifference> onlyInTarget, List<ComparisonDifference> differences, String database, LocalDateTime timestamp) {
        super(timestamp, ChangesCommandExtension.COMMAND);

        // Wrapping makes the stored lists read-only views of the caller's lists, and a null
        // argument throws NullPointerException here.
        this.onlyInSource = Collections.unmodifiableList(onlyInSource);
        this.onlyInTarget = Collections.unmodifiableList(onlyInTarget);
        this.differences = Collections.unmodifiableList(differences);
        this.database = database;
    }

    /**
     * The copy shares the original's underlying lists through new read-only views and keeps its
     * timestamp.
     */
    public ChangesResult(ChangesResult changesResult) {
        this(changesResult.onlyInSource, changesResult.onlyInTarget, changesResult.differences, changesResult.database, changesResult.getTimestamp());
    }
}

/*
 * Comparison result tagged "drift" that also records whether any drift was found.
 */
package org.flywaydb.check.drift;

import java.time.LocalDateTime;

import org.flywaydb.check.result.CompareResult;

public class DriftResult extends CompareResult {

    public boolean driftDetected;

    public DriftResult() {
        super(LocalDateTime.now(), "drift");
    }

    public DriftResult(CompareResult compareResult) {
        super(compareResult);
        this.operation = "drift";
        // True when any of the three lists is non-empty; e.g. 0 only-in-source, 0 only-in-target
        // and 2 differences gives true.
        this.driftDetected = !onlyInSource.isEmpty() || !onlyInTarget.isEmpty() || !differences.isEmpty();
    }
}

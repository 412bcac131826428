package org.flywaydb.check.result;

/**
 * Extension of CompareResult enriched with necessary information for producing a Drift report. Adds a flag telling
 * whether drift was detected.
 */
public class DriftResult extends CompareResult {
    public boolean driftDetected;

    public DriftResult(CompareResult compareResult) {
        super(compareResult);
        // Drift means at least one object exists on only one side or differs; all three
        // collections empty means none.
        this.driftDetected = !onlyInSource.isEmpty() || !onlyInTarget.isEmpty() || !differences.isEmpty();
    }
}

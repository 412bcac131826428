/*
 * Holds a comparison result under the "drift" operation name, with a flag telling whether anything
 * differs.
 */
package org.flywaydb.check.drift;

import java.time.LocalDateTime;

import lombok.Setter;

import org.flywaydb.check.changes.ChangesResult;

@Setter
public class DriftResult extends ChangesResult {

    public boolean driftDetected;

    public DriftResult() {
        super(LocalDateTime.now(), DriftCommandExtension.COMMAND);
    }

    public DriftResult(final ChangesResult changesResult) {
        super(changesResult);
        this.setOperation(DriftCommandExtension.COMMAND);
        // True when any of the three lists is non-empty; the no-argument constructor leaves it
        // false.
        this.driftDetected = !onlyInSource.isEmpty() || !onlyInTarget.isEmpty() || !differences.isEmpty();
    }
}

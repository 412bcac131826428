/*
 * Reports whether the snapshot was written and the file it was written to.
 */
package org.flywaydb.snapshot;

import org.flywaydb.core.api.output.OperationResult;

public class SnapshotResult implements OperationResult {
    public boolean success;

    public String filename;

    public SnapshotResult(boolean success, String filename) {
        this.success = success;
        this.filename = filename;
    }
}

/*
 * Report result carrying dry-run SQL, tagged "dryrun" and stamped with its creation time.
 */
package org.flywaydb.check.dryrun;

import java.time.LocalDateTime;

import org.flywaydb.core.api.output.HtmlResult;

public class DryRunResult extends HtmlResult {

    public final String sql;

    public DryRunResult(String sql) {
        super(LocalDateTime.now(), "dryrun");
        this.sql = sql;
    }
}

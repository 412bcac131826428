/*
 * Report result for the "dryrun" operation, holding the generated SQL text; the no-argument
 * constructor leaves sql null until it is set.
 */
package org.flywaydb.check.dryrun;

import java.time.LocalDateTime;

import lombok.Setter;

import org.flywaydb.core.api.output.HtmlResult;

public class DryRunResult extends HtmlResult {

    @Setter
    public String sql;

    public DryRunResult() {
        super(LocalDateTime.now(), "dryrun");
    }

    public DryRunResult(String sql) {
        super(LocalDateTime.now(), "dryrun");
        this.sql = sql;
    }
}

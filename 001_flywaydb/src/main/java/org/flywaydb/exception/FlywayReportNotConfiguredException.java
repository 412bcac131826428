/*
 * A FlywayException subtype whose instances all carry the same fixed message and no cause.
 */
package org.flywaydb.exception;

import org.flywaydb.core.api.FlywayException;

public class FlywayReportNotConfiguredException extends FlywayException {
    public FlywayReportNotConfiguredException() {
        super("The requested report is not configured");
    }
}

/*
 * Exception for a report whose inputs fit no known setup; its message joins the report type and
 * the reason.
 */
package org.flywaydb.check.legacy.exception;

import org.flywaydb.core.api.FlywayException;

public class FlywayReportNotConfiguredException extends FlywayException {
    public FlywayReportNotConfiguredException(String reportType, String message) {
        // For example, ("Drift", "URL is empty") gives "The Drift report is not configured. URL is
        // empty".
        super("The " + reportType + " report is not configured. " + message);
    }
}

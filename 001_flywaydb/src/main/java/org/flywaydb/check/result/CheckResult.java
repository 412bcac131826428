/*
 * Pairs a composite of HTML results with JSON and HTML report strings, passing the composite to
 * the superclass constructor.
 */
package org.flywaydb.check.result;

import org.flywaydb.core.api.output.CompositeResult;
import org.flywaydb.core.api.output.HtmlResult;

public class CheckResult extends CompositeResult<HtmlResult> {
    public String jsonReport;

    public String htmlReport;

    public CheckResult(CompositeResult<HtmlResult> result, String jsonReport, String htmlReport) {
        super(result);
        this.jsonReport = jsonReport;
        this.htmlReport = htmlReport;
    }
}

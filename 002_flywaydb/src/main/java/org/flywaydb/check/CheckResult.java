/*
 * Bundles a composite of HTML results, passed to the superclass constructor, with the check
 * reports rendered as JSON and HTML strings.
 */
package org.flywaydb.check;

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

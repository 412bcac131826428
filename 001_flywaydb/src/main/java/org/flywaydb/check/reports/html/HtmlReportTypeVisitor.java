/*
 * Maps each result kind to a short report title.
 */
package org.flywaydb.check.reports.html;

import org.flywaydb.check.codeanalysis.RulesEngineResult;
import org.flywaydb.check.dryrun.DryRunResult;
import org.flywaydb.check.reports.ReportVisitor;
import org.flywaydb.check.result.CompareResult;

public class HtmlReportTypeVisitor extends ReportVisitor<String> {

    @Override
    public String visit(final CompareResult result) {
        // Only an operation exactly equal to changes yields Change report; any other value gives
        // Drift report, and a null operation throws.
        return (result.operation.equals("changes") ? "Change" : "Drift") + " report";
    }

    @Override
    public String visit(final RulesEngineResult result) {
        return "Code analysis";
    }

    @Override
    public String visit(final DryRunResult result) {
        return "Dry run";
    }
}

/*
 * Produces the HTML page fragment for a result by handing each result kind to its own static page
 * builder, keeping page layout code outside the visitor hierarchy.
 */
package org.flywaydb.check.reports.html;

import org.flywaydb.check.codeanalysis.RulesEngineResult;
import org.flywaydb.check.dryrun.DryRunResult;
import org.flywaydb.check.reports.ReportVisitor;
import org.flywaydb.check.result.CompareResult;

public class HtmlPageVisitor extends ReportVisitor<String> {

    @Override
    public String visit(final CompareResult compareResult) {
        return CompareResultHtmlPageVisitor.visit(compareResult);
    }

    @Override
    public String visit(final RulesEngineResult rulesEngineResult) {
        return RulesEngineResultHtmlPageVisitor.visit(rulesEngineResult);
    }

    @Override
    public String visit(final DryRunResult dryRunResult) {
        return DryRunResultHtmlPageVisitor.visit(dryRunResult);
    }
}

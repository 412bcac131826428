/*
 * Builds the summary line of labelled counts for a report, either as plain text or with each count
 * wrapped in HtmlReportGenerator's styled value markup. The separator between counts and the
 * styling choice are fixed at construction.
 */
package org.flywaydb.check.reports.html;

import org.flywaydb.check.codeanalysis.RulesEngineResult;
import org.flywaydb.check.dryrun.DryRunResult;
import org.flywaydb.check.reports.ReportVisitor;
import org.flywaydb.check.result.CompareResult;

public class HtmlSummaryTextVisitor extends ReportVisitor<String> {

    private final String separator;
    private final boolean addStyles;

    public HtmlSummaryTextVisitor(final String separator, final boolean addStyles) {
        this.separator = separator;
        this.addStyles = addStyles;
    }

    @Override
    public String visit(final CompareResult result) {
        // Plain mode appends a colon and the number, so with separator ", " two added, none
        // deleted and one modified read Added: 2, Deleted: 0, Modified: 1.
        final String added = addStyles ? HtmlReportGenerator.getSummaryValueStyled(result.onlyInTarget.size(), "#0E5B10", "#D1EED2") : ": " + result.onlyInTarget.size();
        final String deleted = addStyles ? HtmlReportGenerator.getSummaryValueStyled(result.onlyInSource.size(), "#7A0000", "#F5CCCC") : ": " + result.onlyInSource.size();
        final String modified = addStyles ? HtmlReportGenerator.getSummaryValueStyled(result.differences.size(), "#7E4801", "#FFD699") : ": " + result.differences.size();
        return "Added" + added
                + separator
                + "Deleted" + deleted
                + separator
                + "Modified" + modified;
    }

    @Override
    public String visit(final RulesEngineResult result) {
        // Sums violations over all file items starting from zero, so an empty result list gives 0;
        // the files count below is simply the number of result items.
        final int violationCount = result.results.stream().map(r -> r.violations.size()).reduce(0, Integer::sum);

        final String files = addStyles ? HtmlReportGenerator.getSummaryValueStyled(result.results.size(), "#7A0000", "#0E5B10", "#F5CCCC", "#D1EED2") : ": " + result.results.size();
        final String violations = addStyles ? HtmlReportGenerator.getSummaryValueStyled(violationCount, "#7A0000", "#0E5B10", "#F5CCCC", "#D1EED2") : ": " + violationCount;
        return "Files with violations"
                + files
                + separator
                + "Violations" + violations;
    }

    @Override
    public String visit(final DryRunResult result) {
        // Dry-run results have no summary, and callers receive null.
        return null;
    }
}

/*
 * Renders a dry-run result as an HTML report tab: the tab opening, a fixed heading, the SQL with
 * syntax-highlighting tags in a pre block, and the tab ending.
 */
package org.flywaydb.check.reports.html;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.flywaydb.check.dryrun.DryRunResult;
import org.flywaydb.check.utils.SyntaxHighlightingUtils;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.HtmlRenderer;
import org.flywaydb.core.internal.reports.html.HtmlReportGenerator;

public class DryRunResultHtmlRenderer implements HtmlRenderer<DryRunResult> {

    private static String getHeading() {
        return "<div style=\"display: flex; justify-content: left;\">\n"
                + "<h1>Dry run report</h1>\n"
                + "</div>\n";
    }

    private static String getBody(DryRunResult result) {
        // Highlighting works one line at a time, and rejoining with newlines keeps the line breaks
        // inside pre. String.split drops trailing empty strings, so trailing blank lines are lost.
        return "<pre>" +Arrays.stream(result.sql.split("\n"))
                .map(SyntaxHighlightingUtils::addSyntaxHighlightingTagsToLine)
                .collect(Collectors.joining("\n")) + "</pre>";
    }

    @Override
    public String render(DryRunResult result, Configuration config) {
        return HtmlReportGenerator.getTabOpening(result, config)
                + getHeading()
                + getBody(result)
                + HtmlReportGenerator.getTabEnding(result);
    }

    @Override
    public String tabTitle(DryRunResult result) {
        return "Dry Run";
    }

    public Class<DryRunResult> getType() {
        return DryRunResult.class;
    }
}

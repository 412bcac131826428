/*
 * Renders a dry-run result as an HTML tab with a fixed heading and the SQL in a preformatted
 * block, highlighting each line separately; this page has no summary section.
 */
package org.flywaydb.check.reports.html;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.flywaydb.check.dryrun.DryRunResult;
import org.flywaydb.check.utils.SyntaxHighlightingUtils;

public class DryRunResultHtmlPageVisitor {

    public static String visit(final DryRunResult result) {
        return HtmlReportGenerator.getTabOpening(result) +
                getHeading() +
                getBody(result) +
                HtmlReportGenerator.getTabEnding();
    }

    private static String getHeading() {
        return "<div style=\"display: flex; justify-content: left;\">\n" +
                "<h1>Dry run report</h1>\n" +
                "</div>\n";
    }

    private static String getBody(final DryRunResult result) {
        // split drops trailing empty strings, so "a\nb\n" is rejoined as "a\nb" and trailing
        // newlines are lost.
        return "<pre>" +
                Arrays.stream(result.sql.split("\n"))
                .map(SyntaxHighlightingUtils::addSyntaxHighlightingTagsToLine)
                .collect(Collectors.joining("\n")) +
                "</pre>";
    }
}

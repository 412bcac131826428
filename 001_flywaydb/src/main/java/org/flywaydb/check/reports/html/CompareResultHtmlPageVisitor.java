/*
 * Renders a comparison result as an HTML tab: the shared tab opening, a heading with the report
 * type and database name, the shared summary, up to three collapsible sections for added, deleted
 * and modified objects, and the shared tab ending. Each object becomes a nested collapsible block
 * holding a side-by-side diff of its two definitions. The diff column titles depend on whether the
 * result is a drift result. When all three lists are empty, a sync message stands in place of the
 * sections.
 */
package org.flywaydb.check.reports.html;

import java.util.Collections;

import org.flywaydb.check.ComparisonDifference;
import org.flywaydb.check.drift.DriftResult;
import org.flywaydb.check.result.CompareResult;
import org.flywaydb.check.utils.DiffUtils;
import org.flywaydb.check.utils.HtmlUtils;

public class CompareResultHtmlPageVisitor {

    public static String visit(final CompareResult compareResult) {
        final StringBuilder result = new StringBuilder(HtmlReportGenerator.getTabOpening(compareResult));
        result.append(getHeading(compareResult))
                .append(HtmlReportGenerator.getSummary(compareResult));

        // With all three lists empty the loops below append nothing, so this message is the only
        // body content.
        if (compareResult.onlyInTarget.isEmpty() && compareResult.onlyInSource.isEmpty() && compareResult.differences.isEmpty()) {
            result.append(getEmptyReportMessage());
        }

        String diffLeftTitle;
        String diffRightTitle;

        // Drift results compare expected against actual state, while other comparison results are
        // labelled as a before and after change.
        if (compareResult instanceof DriftResult) {
            diffLeftTitle = "Expected";
            diffRightTitle = "Actual";
        } else {
            diffLeftTitle = "Before";
            diffRightTitle = "After";
        }
        // The section wrapper opens on the first item and closes on the last, so an empty list
        // emits no section and a one-item list opens and closes it in the same pass. The two loops
        // below follow the same pattern.
        for (int i = 0; i < compareResult.onlyInTarget.size(); i++) {
            if (i == 0) {
                result.append("<details open>\n");
                result.append("<summary><h3>Objects added</h3></summary>\n");
            }
            result.append(getDiff(compareResult.onlyInTarget.get(i), diffLeftTitle, diffRightTitle));
            if (i == compareResult.onlyInTarget.size() - 1) {
                result.append("</details>\n");
            }
        }
        for (int i = 0; i < compareResult.onlyInSource.size(); i++) {
            if (i == 0) {
                result.append("<details open>\n");
                result.append("<summary><h3>Objects deleted</h3></summary>\n");
            }
            result.append(getDiff(compareResult.onlyInSource.get(i), diffLeftTitle, diffRightTitle));
            if (i == compareResult.onlyInSource.size() - 1) {
                result.append("</details>\n");
            }
        }
        for (int i = 0; i < compareResult.differences.size(); i++) {
            if (i == 0) {
                result.append("<details open>\n");
                result.append("<summary><h3>Objects modified</h3></summary>\n");
            }
            result.append(getDiff(compareResult.differences.get(i), diffLeftTitle, diffRightTitle));
            if (i == compareResult.differences.size() - 1) {
                result.append("</details>\n");
            }
        }

        return result
                .append(HtmlReportGenerator.getTabEnding())
                .toString();
    }

    private static String getEmptyReportMessage() {
        return "<div style=\"width: 700px; background-color: #F2F2F2; margin: 100px auto; padding: 10px 0px\">\n" +
                "<h2 style=\"text-align: center;\">No report to show: your database is in sync</h2>\n" +
                "</div>";
    }

    private static String getHeading(final CompareResult result) {
        // Eight non-breaking spaces keep a fixed gap between the report title and the database
        // name.
        final String separator = String.join("", Collections.nCopies(8, "&nbsp;"));
        return "<div style=\"display: flex; justify-content: left;\">\n" +
                "<h1>" +
                HtmlReportGenerator.getReportType(result) +
                separator +
                "<span style=\"font-weight: normal; font-size: 16px\">Database: " +
                HtmlUtils.htmlEncode(result.database) + "</span></h1>\n" +
                "</div>\n";
    }

    /**
     * The name, type and both definitions are HTML-encoded before insertion, and the definitions
     * are encoded before DiffUtils sees them, so the diff runs on encoded text.
     */
    private static String getDiff(final ComparisonDifference difference, final String diffLeftTitle, final String diffRightTitle) {
        return "<details style=\"margin-left: 20px\">\n" +
                "<summary><h4 style=\"margin: 0\">" +
                HtmlUtils.htmlEncode(difference.name) +
                " <span style=\"background-color: grey; color: white; font-weight: normal; font-size: 0.7em; padding: 2px 5px 2px 5px; border-radius: 5px; font-weight: bold; vertical-align: middle;\">" +
                HtmlUtils.htmlEncode(difference.objectType.substring(0, 1).toUpperCase() + difference.objectType.substring(1).toLowerCase()) +
                "</span></h4></summary>\n" +
                "<div style=\"display: flex; justify-content: space-around;\">\n" +
                "<p>" +
                diffLeftTitle +
                "</p>\n" +
                "<p>" +
                diffRightTitle +
                "</p>\n" +
                "</div>\n" +
                DiffUtils.generateHTML(HtmlUtils.htmlEncode(difference.definitionBefore), HtmlUtils.htmlEncode(difference.definitionAfter)) +
                "</details>";
    }
}

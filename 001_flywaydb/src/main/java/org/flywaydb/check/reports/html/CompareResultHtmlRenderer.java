/*
 * Renders a schema comparison result as one HTML report tab. The tab holds a heading with the
 * report title and database, a summary, then collapsible sections for added (onlyInTarget),
 * deleted (onlyInSource) and modified (differences) objects. Each object becomes a nested section
 * built by getDiff, with a side-by-side diff of its encoded definitions. Drift results and other
 * comparison results share this path and differ only in titles and column labels. When all three
 * lists are empty, an in-sync message takes the place of the sections.
 */
package org.flywaydb.check.reports.html;

import java.util.Collections;

import org.flywaydb.check.ComparisonDifference;
import org.flywaydb.check.drift.DriftResult;
import org.flywaydb.check.result.CompareResult;
import org.flywaydb.check.utils.DiffUtils;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.HtmlRenderer;
import org.flywaydb.core.internal.reports.html.HtmlReportGenerator;
import org.flywaydb.core.internal.util.HtmlUtils;

public class CompareResultHtmlRenderer implements HtmlRenderer<CompareResult> {

    @Override
    public String render(CompareResult compareResult, Configuration config) {
        StringBuilder result = new StringBuilder(HtmlReportGenerator.getTabOpening(compareResult, config));

        result.append(getHeading(compareResult))
                .append(getSummary(compareResult));

        // With all three lists empty, the loops below add nothing, so this message is the whole
        // body after the summary.
        if (compareResult.onlyInTarget.isEmpty() && compareResult.onlyInSource.isEmpty() && compareResult.differences.isEmpty()) {
            result.append(getEmptyReportMessage());
        }

        String diffLeftTitle;
        String diffRightTitle;

        // Drift compares the expected schema with the actual one; any other comparison is labelled
        // as a change from before to after.
        if (compareResult instanceof DriftResult) {
            diffLeftTitle = "Expected";
            diffRightTitle = "Actual";
        } else {
            diffLeftTitle = "Before";
            diffRightTitle = "After";
        }

        // The section opens on the first entry and closes on the last. An empty list emits no
        // section, and a single entry opens and closes it in the same pass.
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

        // Objects present only in the source are reported as deleted, mirroring the added section
        // above.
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
        result.append(HtmlReportGenerator.getTabEnding(compareResult));
        return result.toString();
    }

    @Override
    public String tabTitle(CompareResult result) {
        // Also used by getHeading, so the page heading matches the tab name.
        return (result instanceof DriftResult ? "Drift" : "Change") + " report";
    }

    public Class<CompareResult> getType() {
        return CompareResult.class;
    }

    private static String getEmptyReportMessage() {
        return "<div style=\"width: 700px; background-color: #F2F2F2; margin: 100px auto; padding: 10px 0px\">\n"
                + "<h2 style=\"text-align: center;\">No report to show: your database is in sync</h2>\n"
                + "</div>";
    }

    private String getHeading(CompareResult compareResult) {
        // Eight non-breaking spaces keep a fixed gap between the title and the database label.
        String separation = String.join("", Collections.nCopies(8, "&nbsp;"));
        return "<div style=\"display: flex; justify-content: left;\">\n"
                + "<h1>" + tabTitle(compareResult) + separation + "<span style=\"font-weight: normal; font-size: 16px\">Database: " + compareResult.database + "</span>" + "</h1>\n"
                + "</div>\n";
    }

    private String getDiff(ComparisonDifference difference,
                           String diffLeftTitle, String diffRightTitle) {
        // The name and both definitions are HTML-encoded before use, so DiffUtils compares the
        // encoded text. The object type is shown with only its first letter upper case, e.g.
        // "TABLE" or "table" becomes "Table".
        return "<details style=\"margin-left: 20px\">\n"
                + "<summary><h4 style=\"margin: 0\">" + HtmlUtils.htmlEncode(difference.name) + " <span style=\"background-color: grey; color: white; font-weight: normal; font-size: 0.7em; padding: 2px 5px 2px 5px; border-radius: 5px; font-weight: bold; vertical-align: middle;\">" + difference.objectType.substring(0, 1).toUpperCase() + difference.objectType.substring(1).toLowerCase() + "</span></h4></summary>\n"
                + "<div style=\"display: flex; justify-content: space-around;\">\n"
                + "<p>" + diffLeftTitle + "</p>\n"
                + "<p>" + diffRightTitle + "</p>\n"
                + "</div>\n" + DiffUtils.generateHTML(HtmlUtils.htmlEncode(difference.definitionBefore), HtmlUtils.htmlEncode(difference.definitionAfter))
                + "</details>";
    }

    @Override
    public String getSummaryText(CompareResult compareResult, String sep, boolean styled) {
        // Plain mode puts ": n" after each label; e.g. 2 added, 0 deleted and 1 modified with sep
        // ", " yields "Added: 2, Deleted: 0, Modified: 1". Styled mode hands each count to
        // HtmlReportGenerator with its own text and background colours.
        String added = styled ? HtmlReportGenerator.getSummaryValueStyled(compareResult.onlyInTarget.size(), "#0E5B10", "#D1EED2") : ": " + compareResult.onlyInTarget.size();
        String deleted = styled ? HtmlReportGenerator.getSummaryValueStyled(compareResult.onlyInSource.size(), "#7A0000", "#F5CCCC") : ": " + compareResult.onlyInSource.size();
        String modified = styled ? HtmlReportGenerator.getSummaryValueStyled(compareResult.differences.size(), "#7E4801", "#FFD699") : ": " + compareResult.differences.size();
        return "Added" + added + sep + "Deleted" + deleted + sep + "Modified" + modified;
    }
}

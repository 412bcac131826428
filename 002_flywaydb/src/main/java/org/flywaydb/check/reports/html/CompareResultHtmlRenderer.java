/*
 * Renders a ChangesResult as HTML for the report framework, producing a tab title, a body of
 * collapsible sections and a list of summary badges. The body is built from three lists of
 * ComparisonDifference: objects only in the target (shown as added), objects only in the source
 * (deleted), and objects in both with changed definitions (modified). getDiff turns each entry
 * into a side-by-side diff through DiffUtils. A DriftResult gets Expected/Actual column labels and
 * a "Drift" title, and any other ChangesResult gets Before/After and "Change". The summary also
 * reads the check plugin configuration for the build environment name.
 */
package org.flywaydb.check.reports.html;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.flywaydb.check.CheckConfigurationExtension;
import org.flywaydb.check.ComparisonDifference;
import org.flywaydb.check.changes.ChangesResult;
import org.flywaydb.check.drift.DriftResult;
import org.flywaydb.check.utils.DiffUtils;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.util.CollectionsUtils;
import org.flywaydb.core.internal.util.StringUtils;
import org.flywaydb.reports.api.extensibility.HtmlRenderer;
import org.flywaydb.reports.api.extensibility.HtmlReportSummary;
import org.flywaydb.reports.utils.HtmlUtils;

public class CompareResultHtmlRenderer implements HtmlRenderer<ChangesResult> {

    @Override
    public String render(ChangesResult changesResult, Configuration config) {
        StringBuilder result = new StringBuilder();

        // The in-sync banner is shown only when there is no stored exception and none of the three
        // lists has items; with an exception and empty lists the body comes out empty.
        if (changesResult.getException() == null &&
            !CollectionsUtils.hasItems(changesResult.onlyInTarget) &&
            !CollectionsUtils.hasItems(changesResult.onlyInSource) &&
            !CollectionsUtils.hasItems(changesResult.differences)
        ) {
            result.append(getEmptyReportMessage());
        }

        String diffLeftTitle;
        String diffRightTitle;

        if (changesResult instanceof DriftResult) {
            diffLeftTitle = "Expected";
            diffRightTitle = "Actual";
        } else {
            diffLeftTitle = "Before";
            diffRightTitle = "After";
        }


        // Each of the three sections opens its details element on the first item and closes it
        // after the last, so an empty list emits no section at all; sections always appear in
        // added, deleted, modified order.
        if (CollectionsUtils.hasItems(changesResult.onlyInTarget)) {
            for (int i = 0; i < changesResult.onlyInTarget.size(); i++) {
                if (i == 0) {
                    result.append("<details open>\n");
                    result.append("<summary><h3>Objects that have been added</h3></summary>\n");
                }

                result.append(getDiff(changesResult.onlyInTarget.get(i), diffLeftTitle, diffRightTitle));

                if (i == changesResult.onlyInTarget.size() - 1) {
                    result.append("</details>\n");
                }
            }
        }

        if (CollectionsUtils.hasItems(changesResult.onlyInSource)) {
            for (int i = 0; i < changesResult.onlyInSource.size(); i++) {
                if (i == 0) {
                    result.append("<details open>\n");
                    result.append("<summary><h3>Objects that have been deleted</h3></summary>\n");
                }

                result.append(getDiff(changesResult.onlyInSource.get(i), diffLeftTitle, diffRightTitle));

                if (i == changesResult.onlyInSource.size() - 1) {
                    result.append("</details>\n");
                }
            }
        }

        if (CollectionsUtils.hasItems(changesResult.differences)) {
            for (int i = 0; i < changesResult.differences.size(); i++) {
                if (i == 0) {
                    result.append("<details open>\n");
                    result.append("<summary><h3>Objects that have been modified</h3></summary>\n");
                }

                result.append(getDiff(changesResult.differences.get(i), diffLeftTitle, diffRightTitle));

                if (i == changesResult.differences.size() - 1) {
                    result.append("</details>\n");
                }
            }
        }
        
        return result.toString();
    }

    @Override
    public String tabTitle(ChangesResult result, Configuration config) {
        return (result instanceof DriftResult ? "Drift" : "Change") + " report";
    }

    public Class<ChangesResult> getType() {
        return ChangesResult.class;
    }

    private static String getEmptyReportMessage() {
        return """
            <div style="width: 700px; background-color: #F2F2F2; margin: 100px auto; padding: 10px 0px">
            <h2 style="text-align: center;">No report to show: your database is in sync</h2>
            </div>""";

    }

    /**
     * Builds one nested, collapsed entry: the HTML-encoded object name, a badge with the object
     * type capitalised (for example "TABLE" becomes "Table"), the two column labels, then the
     * two-pane diff of the encoded before and after definitions.
     */
    private String getDiff(ComparisonDifference difference, String diffLeftTitle, String diffRightTitle) {
        return "<details style=\"margin-left: 20px\">\n"
               + "<summary><h4 style=\"margin: 0\">" + HtmlUtils.htmlEncode(difference.name()) + 
               " <span style=\"background-color: grey; color: white; font-weight: normal; font-size: 0.7em; padding: 2px 5px 2px 5px; border-radius: 5px; font-weight: bold; vertical-align: middle;\">"
               + difference.objectType().substring(0, 1).toUpperCase(Locale.ROOT)
               + difference.objectType().substring(1).toLowerCase(Locale.ROOT)
               + "</span></h4></summary>\n"

               + "<div style=\"display: flex; justify-content: space-around;\">\n"
               + "<p>" + diffLeftTitle + "</p>\n"
               + "<p>" + diffRightTitle + "</p>\n"
               + "</div>\n"
               + DiffUtils.generateHTML(HtmlUtils.htmlEncode(difference.definitionBefore()),
                                        HtmlUtils.htmlEncode(difference.definitionAfter()))
               + "</details>";
    }

    @Override
    public List<HtmlReportSummary> getHtmlSummary(ChangesResult result, Configuration config) {

        // Returns null rather than an empty list when any of the three lists is null, so no badges
        // at all are produced in that case.
        if (result.differences == null || result.onlyInSource == null || result.onlyInTarget == null) {
            return null;
        }

        // The build environment name comes from the check plugin configuration and only becomes a
        // badge when it has text.
        CheckConfigurationExtension checkConfig = config.getPluginRegister().getPlugin(CheckConfigurationExtension.class);
        String buildEnv = checkConfig.getBuildEnvironment();

        // Three count badges are always present, in added, removed, changed order; each takes its
        // colour class only when its count is non-zero and the neutral scAmbivalent class
        // otherwise. For example, 2 added and 0 removed give scGood for added and scAmbivalent for
        // removed. The list is wrapped in an ArrayList because List.of is immutable and notes are
        // appended below.
        List<HtmlReportSummary> reportSummaries = new ArrayList<>(List.of(
                new HtmlReportSummary(
                        !result.onlyInTarget.isEmpty() ? "scGood" : "scAmbivalent",
                        "addFilled",
                        result.onlyInTarget.size() + " object(s) added"
                ),
                new HtmlReportSummary(
                        !result.onlyInSource.isEmpty() ? "scError" : "scAmbivalent",
                        "deleteFilled",
                        result.onlyInSource.size() + " object(s) removed"
                ),
                new HtmlReportSummary(
                        !result.differences.isEmpty() ? "scWarn" : "scAmbivalent",
                        "editFilled",
                        result.differences.size() + " object(s) changed"
                )
        ));

        // Optional note badges follow: the current environment name, then the build environment
        // name, each only when set.
        if (StringUtils.hasText(config.getCurrentEnvironmentName())) {
            reportSummaries.add(new HtmlReportSummary(
                    "summaryNote",
                    "infoOutlined",
                    "Environment: " + config.getCurrentEnvironmentName()
            ));
        }

        if (StringUtils.hasText(buildEnv)) {
            reportSummaries.add(new HtmlReportSummary(
                    "summaryNote",
                    "infoOutlined",
                    "Build Environment: " + buildEnv
            ));
        }

        return reportSummaries;

    }
}

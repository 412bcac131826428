/*
 * Renders a RulesEngineResult as HTML for the report framework under a fixed "Code Analysis" tab
 * title. render walks the result items in order and appends one open collapsible per item, built
 * by getResultDropdown. getHtmlSummary derives its counts from the same items.
 */
package org.flywaydb.check.reports.html;

import java.util.ArrayList;
import java.util.List;

import org.flywaydb.check.codeanalysis.RulesEngineResult;
import org.flywaydb.check.codeanalysis.RulesEngineResultItem;
import org.flywaydb.check.codeanalysis.RulesEngineViolation;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.util.StringUtils;
import org.flywaydb.reports.api.extensibility.HtmlRenderer;
import org.flywaydb.reports.api.extensibility.HtmlReportSummary;

public class RulesEngineHtmlRenderer implements HtmlRenderer<RulesEngineResult> {
    @Override
    public String render(RulesEngineResult rulesEngineResult, Configuration config) {
        StringBuilder body = new StringBuilder();

        for (RulesEngineResultItem result : rulesEngineResult.results) {
            body.append(getResultDropdown(result));
        }

        return body.toString();
    }

    @Override
    public String tabTitle(RulesEngineResult result, Configuration config) {
        return "Code Analysis";
    }

    public Class<RulesEngineResult> getType() {
        return RulesEngineResult.class;
    }

    /**
     * Returns html for a collapsible
     *
     * @return the html of the collapsible as a string
     */
    private static String getResultDropdown(RulesEngineResultItem result) {
        // Each item becomes a heading with its file path and a list of violations showing line,
        // column, rule code and description; fields are appended as they are. An item with no
        // violations still yields a heading with an empty list.
        StringBuilder dropdown = new StringBuilder();
        dropdown.append("<details open>\n");
        dropdown.append("<summary><h4>").append(result.filepath).append("</h4></summary>\n");
        dropdown.append("<ul>\n");
        for (RulesEngineViolation violation : result.violations) {
            dropdown.append("<li style=\"margin-bottom: 25px\">\n")
                    .append("Line ").append(violation.line_no)
                    .append(", Column ").append(violation.line_pos)
                    .append(" - ").append(violation.code).append(" : ")
                    .append(violation.description).append("\n")
                    .append("</li>\n");
        }
        dropdown.append("</ul>\n");
        dropdown.append("</details>\n");

        return dropdown.toString();
    }

    @Override
    public List<HtmlReportSummary> getHtmlSummary(RulesEngineResult result, Configuration config) {
        List<HtmlReportSummary> htmlResult = new ArrayList<>();
        // The file count is just the number of result items, whether or not each has violations;
        // the violation count sums every item's list. For example, items with 3 and 0 violations
        // give 2 files and 3 violations.
        int filesWithViolations = result.results.size();
        int violations = result.results.stream().mapToInt(x -> x.violations.size()).sum();

        // The file badge appears only when there is at least one violation, so a clean result
        // shows a single scGood violation-count badge.
        if (violations > 0) {
            htmlResult.add(new HtmlReportSummary("scError", "warningFilled", filesWithViolations + " file" + StringUtils.pluralizeSuffix(filesWithViolations) + " with violations"));
        }

        htmlResult.add(new HtmlReportSummary(violations > 0 ? "scError" : "scGood", "warningFilled", violations + " violation" + StringUtils.pluralizeSuffix(violations)));

        return htmlResult;
    }
}

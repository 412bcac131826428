/*
 * Renders a code analysis result as an HTML report tab. After the tab opening come a fixed
 * heading, a summary, then one open collapsible section per result item listing its file's
 * violations, and the tab ending. The summary text counts result items as files and sums their
 * violations.
 */
package org.flywaydb.check.reports.html;

import org.flywaydb.check.codeanalysis.RulesEngineResult;
import org.flywaydb.check.codeanalysis.RulesEngineResultItem;
import org.flywaydb.check.codeanalysis.RulesEngineViolation;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.HtmlRenderer;
import org.flywaydb.core.internal.reports.html.HtmlReportGenerator;
import org.flywaydb.core.internal.util.HtmlUtils;

public class RulesEngineHtmlRenderer implements HtmlRenderer<RulesEngineResult> {

    @Override
    public String render(RulesEngineResult result, Configuration config) {
        return HtmlReportGenerator.getTabOpening(result, config)
                + getHeading()
                + getSummary(result)
                + getBody(result)
                + HtmlReportGenerator.getTabEnding(result);
    }

    @Override
    public String tabTitle(RulesEngineResult result) {
        return "Code Analysis";
    }

    public Class<RulesEngineResult> getType() {
        return RulesEngineResult.class;
    }

    private static String getHeading() {
        return "<div style=\"display: flex; justify-content: left;\">\n"
                + "<h1>Code analysis report</h1>\n"
                + "</div>\n";
    }

    private static String getBody(RulesEngineResult rulesEngineResult) {
        StringBuilder body = new StringBuilder();
        // Items keep the order of the results list; an item with no violations still gets a
        // section with an empty list.
        for (RulesEngineResultItem result : rulesEngineResult.results) {
            body.append(getResultDropdown(result));
        }
        return body.toString();
    }

    private static String getResultDropdown(RulesEngineResultItem result) {
        StringBuilder dropdown = new StringBuilder();
        dropdown.append("<details open>\n");
        dropdown.append("<summary><h4>").append(HtmlUtils.htmlEncode(result.filepath)).append("</h4></summary>\n");
        dropdown.append("<ul>\n");
        for (RulesEngineViolation violation : result.violations) {
            // The file path and description are HTML-encoded; the line number, column and rule
            // code are appended as they are.
            dropdown.append("<li style=\"margin-bottom: 25px\">\n")
                    .append("Line ").append(violation.line_no)
                    .append(", Column ").append(violation.line_pos)
                    .append(" - ").append(violation.code)
                    .append(" : ").append(HtmlUtils.htmlEncode(violation.description))
                    .append("\n</li>\n");
        }
        dropdown.append("</ul>\n");
        dropdown.append("</details>\n");
        return dropdown.toString();
    }

    @Override
    public String getSummaryText(RulesEngineResult result, String separator, boolean styled) {
        // Sums violations over all items; e.g. items with 3 and 1 violations give 4, and an empty
        // results list gives 0.
        int violationCount = result.results.stream()
            .map(r -> r.violations.size()).reduce(0, Integer::sum);

        // Both counts use the same four colours in styled mode. Plain mode gives ": n", e.g.
        // "Files with violations: 2", then the separator, then "Violations: 4".
        String files = styled ? HtmlReportGenerator.getSummaryValueStyled(result.results.size(),"#7A0000", "#0E5B10", "#F5CCCC", "#D1EED2") : ": " + result.results.size();
        String violations = styled ? HtmlReportGenerator.getSummaryValueStyled(violationCount,"#7A0000", "#0E5B10", "#F5CCCC", "#D1EED2") : ": " + violationCount;
        return "Files with violations" + files + separator + "Violations" + violations;
    }
}

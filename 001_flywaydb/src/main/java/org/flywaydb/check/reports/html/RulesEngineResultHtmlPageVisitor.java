/*
 * Renders a code analysis result as an HTML tab: shared opening, fixed heading, shared summary,
 * one expanded collapsible section per analysed file, and shared ending. Each file section is
 * titled with the encoded file path and lists its violations in stored order.
 */
package org.flywaydb.check.reports.html;

import org.flywaydb.check.codeanalysis.RulesEngineResult;
import org.flywaydb.check.codeanalysis.RulesEngineResultItem;
import org.flywaydb.check.codeanalysis.RulesEngineViolation;
import org.flywaydb.check.utils.HtmlUtils;

public class RulesEngineResultHtmlPageVisitor {

    public static String visit(final RulesEngineResult result) {
        return HtmlReportGenerator.getTabOpening(result) +
                getHeading() +
                HtmlReportGenerator.getSummary(result) +
                getBody(result) +
                HtmlReportGenerator.getTabEnding();
    }

    private static String getHeading() {
        return "<div style=\"display: flex; justify-content: left;\">\n" +
                "<h1>Code analysis report</h1>\n" +
                "</div>\n";
    }

    private static String getBody(final RulesEngineResult rulesEngineResult) {
        final StringBuilder body = new StringBuilder();
        for (final RulesEngineResultItem result : rulesEngineResult.results) {
            body.append(getResultDropdown(result));
        }
        return body.toString();
    }

    /**
     * A file item with no violations still produces an open section containing an empty list.
     */
    private static String getResultDropdown(final RulesEngineResultItem result) {
        final StringBuilder dropdown = new StringBuilder();

        dropdown.append("<details open>\n");
        dropdown.append("<summary><h4>").append(HtmlUtils.htmlEncode(result.filepath)).append("</h4></summary>\n");
        dropdown.append("<ul>\n");
        for (final RulesEngineViolation violation : result.violations) {
            dropdown.append("<li style=\"margin-bottom: 25px\">\n")
                    .append("Line ").append(violation.line_no)
                    .append(", Column ").append(violation.line_pos).append(" - ")
                    .append(HtmlUtils.htmlEncode(String.valueOf(violation.code))).append(" : ")
                    .append(HtmlUtils.htmlEncode(String.valueOf(violation.description))).append("\n")
                    .append("</li>\n");
        }
        dropdown.append("</ul>\n");
        dropdown.append("</details>\n");

        return dropdown.toString();
    }
}

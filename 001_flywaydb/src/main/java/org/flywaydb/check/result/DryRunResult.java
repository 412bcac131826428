/*
 * Turns a SQL string into an HTML dry-run report: toHtml joins the tab markup from HtmlResult
 * around a fixed heading and a body that highlights the SQL line by line.
 */
package org.flywaydb.check.result;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.flywaydb.check.utils.SyntaxHighlightingUtils;

public class DryRunResult extends HtmlResult {
    public final String sql;

    /**
     * The report time is taken when the object is constructed.
     */
    public DryRunResult(String sql) {
        super(LocalDateTime.now());
        this.sql = sql;
    }

    @Override
    public String toHtml() {
        return getTabOpening()
                + getHeading()
                + getBody()
                + getTabEnding();
    }


    @Override
    public String getReportType() {
        return "Dry run";
    }

    @Override
    public String getSummaryText(String separator, boolean addStyles) {
        return null;
    }

    private String getHeading() {
        return "<div style=\"display: flex; justify-content: left;\">" + "\n"
                + "<h1>Dry run report</h1>" + "\n"
                + "</div>"
                + "\n";
    }

    private String getBody() {
        // Highlighting runs on each line alone, then the lines are joined again inside pre.
        // String.split drops trailing empty pieces, so "a\n\n" becomes one line "a".
        return "<pre>"
                + Arrays.stream(sql.split("\n"))
                .map(SyntaxHighlightingUtils::addSyntaxHighlightingTagsToLine)
                .collect(Collectors.joining("\n"))
                + "</pre>";
    }
}

/*
 * Renders a DryRunResult's SQL as HTML under a fixed "Dry Run" tab title, highlighting each line
 * separately.
 */
package org.flywaydb.check.reports.html;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.flywaydb.check.dryrun.DryRunResult;
import org.flywaydb.check.utils.SyntaxHighlightingUtils;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.reports.api.extensibility.HtmlRenderer;

public class DryRunResultHtmlRenderer implements HtmlRenderer<DryRunResult> {
    @Override
    public String render(DryRunResult result, Configuration config) {

        // Splitting on newline and joining with a closing tag, break and opening tag puts every
        // line in its own code element, so "a\nb" becomes <code>a\n</code><br><code>b</code>, with
        // a and b highlighted.
        return "<code>"
               + Arrays.stream(result.sql.split("\n"))
                       .map(SyntaxHighlightingUtils::addSyntaxHighlightingTagsToLine)
                       .collect(Collectors.joining("\n</code><br><code>"))
               + "</code>";
    }

    @Override
    public String tabTitle(DryRunResult result, Configuration config) {
        return "Dry Run";
    }

    public Class<DryRunResult> getType() {
        return DryRunResult.class;
    }
}

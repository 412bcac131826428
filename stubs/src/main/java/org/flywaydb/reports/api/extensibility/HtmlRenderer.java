// Stand-in for the reports module's renderer of one result kind as a report tab.
package org.flywaydb.reports.api.extensibility;

import java.util.List;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.HtmlResult;
import org.flywaydb.core.extensibility.Plugin;

public interface HtmlRenderer<T extends HtmlResult> extends Plugin {
    String render(T result, Configuration config);

    String tabTitle(T result, Configuration config);

    Class<T> getType();

    default List<HtmlReportSummary> getHtmlSummary(T result, Configuration config) {
        return null;
    }
}

/*
 * Logs a result's plain-text summary under a heading message, using the HTML renderer the report
 * generator finds for that result and configuration.
 */
package org.flywaydb.check.utils;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.api.output.HtmlResult;
import org.flywaydb.core.extensibility.HtmlRenderer;
import org.flywaydb.core.internal.reports.html.HtmlReportGenerator;
import org.flywaydb.core.internal.util.StringUtils;

public class HtmlResultUtils {
    private static final Log LOG = LogFactory.getLog(HtmlResultUtils.class);

    public static void logSummary(String message, HtmlResult result, Configuration config) {
        HtmlRenderer renderer = HtmlReportGenerator.getRenderer(result, config);
        // Nothing is logged when there is no renderer or the summary has no text, so the heading
        // never appears on its own.
        if (renderer != null) {
            String summary = renderer.getSummaryText(result, "        ", false);
            if (StringUtils.hasText(summary)) {
                LOG.info(message);
                LOG.info(summary);
                LOG.info("");
            }
        }
    }
}

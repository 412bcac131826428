/*
 * Logs a summary at info level, preceded by an optional message and followed by a blank line.
 */
package org.flywaydb.check.utils;

import lombok.CustomLog;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.HtmlResult;
import org.flywaydb.core.internal.util.StringUtils;

@CustomLog
public class HtmlResultUtils {
    public static void logSummary(String message, String summary, HtmlResult result, Configuration config) {
        // Nothing is logged when the summary has no text, even if the message has text.
        if (StringUtils.hasText(summary)) {
            if (StringUtils.hasText(message)) {
                LOG.info(message);
            }
            LOG.info(summary);
            LOG.info("");
        }
    }
}

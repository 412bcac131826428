// Stand-in for the host's report writer: <reportFilename>.json and .html, one tab a result, through the
// registered renderers; an earlier JSON report at that path is read back first through the deserializers.
package org.flywaydb.commandline;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.api.output.HtmlResult;
import org.flywaydb.core.internal.configuration.ConfigUtils;
import org.flywaydb.core.internal.util.FileUtils;
import org.flywaydb.core.internal.util.JsonUtils;
import org.flywaydb.reports.api.extensibility.HtmlRenderer;
import org.flywaydb.reports.api.extensibility.HtmlReportSummary;
import org.flywaydb.reports.json.HtmlResultDeserializer;
import org.flywaydb.reports.utils.HtmlUtils;

public class ReportWriter {
    private static final Log LOG = LogFactory.getLog(ReportWriter.class);

    public static void write(Configuration config, List<HtmlResult> results) {
        String base = ConfigUtils.getReportFilenameWithWorkingDirectory(config).replaceFirst("\\.(html|htm|json)$", "");
        Path json = Path.of(base + ".json");
        Path html = Path.of(base + ".html");
        try {
            List<HtmlResult> all = Files.exists(json) ? readResults(config, Files.readString(json)) : new ArrayList<>();
            all.addAll(results);
            FileUtils.createDirIfNotExists(json.toFile());
            Files.writeString(json, JsonUtils.toJson(Map.of("individualResults", all)));
            Files.writeString(html, renderPage(config, all));
            LOG.info("A report has been generated here: " + html.toAbsolutePath());
        } catch (Exception e) {
            throw new FlywayException("Unable to write the report " + base + ": " + e.getMessage(), e);
        }
    }

    /**
     * The results of a JSON report, each read into the class that the deserializer of its operation names.
     */
    public static List<HtmlResult> readResults(Configuration config, String json) throws Exception {
        List<HtmlResult> results = new ArrayList<>();
        List<HtmlResultDeserializer> deserializers = config.getPluginRegister().getPlugins(HtmlResultDeserializer.class);
        for (JsonNode node : JsonUtils.MAPPER.readTree(json).path("individualResults")) {
            String operation = node.path("operation").asText();
            deserializers.stream().filter(d -> d.operationKey().equals(operation)).findFirst().ifPresentOrElse(
                    d -> results.add((HtmlResult) JsonUtils.MAPPER.convertValue(node, d.getDeserializingClass())),
                    () -> LOG.warn("No reader for the '" + operation + "' result of the earlier report"));
        }
        return results;
    }

    /**
     * The registered renderer whose type is the nearest superclass of the result's class.
     */
    @SuppressWarnings("unchecked")
    static HtmlRenderer<HtmlResult> rendererFor(Configuration config, HtmlResult result) {
        return config.getPluginRegister().getPlugins(HtmlRenderer.class).stream()
                .filter(r -> r.getType().isInstance(result))
                .min(Comparator.comparingInt(r -> distance(result.getClass(), r.getType())))
                .orElse(null);
    }

    private static int distance(Class<?> type, Class<?> ancestor) {
        int distance = 0;
        for (Class<?> c = type; c != null && c != ancestor; c = c.getSuperclass()) {
            distance++;
        }
        return distance;
    }

    private static String renderPage(Configuration config, List<HtmlResult> results) {
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>Report</title>\n<style>\n"
                + "body { font-family: sans-serif; } .tab { border-top: 2px solid #888; margin-top: 20px; }\n"
                + ".scGood { color: green; } .scError { color: #b00; } .scWarn { color: #b60; } .scAmbivalent, .summaryNote { color: #555; }\n"
                + ".textInsert { background-color: #cfc; } .textDelete { background-color: #fcc; } .keyword { color: #00a; } .comment { color: #777; }\n"
                + ".error { color: #b00; white-space: pre-wrap; }\n</style>\n</head>\n<body>\n");
        for (HtmlResult result : results) {
            HtmlRenderer<HtmlResult> renderer = rendererFor(config, result);
            page.append("<div class=\"tab\" data-operation=\"").append(HtmlUtils.htmlEncode(result.getOperation())).append("\">\n");
            page.append("<h2>").append(HtmlUtils.htmlEncode(renderer == null ? result.getOperation() : renderer.tabTitle(result, config))).append("</h2>\n");
            page.append("<p>").append(result.getTimestamp()).append("</p>\n");
            if (result.getException() != null) {
                page.append("<div class=\"error\">").append(HtmlUtils.htmlEncode(result.getException().getMessage())).append("</div>\n");
            }
            try {
                List<HtmlReportSummary> summaries = renderer == null ? null : renderer.getHtmlSummary(result, config);
                if (summaries != null) {
                    page.append("<ul class=\"summary\">\n");
                    for (HtmlReportSummary summary : summaries) {
                        page.append("<li class=\"").append(summary.cssClass()).append(" ").append(summary.icon()).append("\">")
                            .append(HtmlUtils.htmlEncode(summary.summaryText())).append("</li>\n");
                    }
                    page.append("</ul>\n");
                }
                page.append(renderer == null ? "" : renderer.render(result, config)).append("\n");
            } catch (RuntimeException e) {
                // A failed result may lack what its renderer reads; its error is shown above.
                if (result.getException() == null) {
                    throw e;
                }
            }
            page.append("</div>\n");
        }
        return page.append("</body>\n</html>\n").toString();
    }
}

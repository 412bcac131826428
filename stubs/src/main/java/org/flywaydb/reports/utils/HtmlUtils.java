// Stand-in for the reports module's HTML helpers.
package org.flywaydb.reports.utils;

public class HtmlUtils {
    public static String htmlEncode(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                   .replace("\"", "&quot;").replace("'", "&#39;");
    }
}

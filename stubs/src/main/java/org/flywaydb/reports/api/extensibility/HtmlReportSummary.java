// Stand-in for the reports module's summary item of a report tab.
package org.flywaydb.reports.api.extensibility;

public record HtmlReportSummary(String cssClass, String icon, String summaryText) {
}

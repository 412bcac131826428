// Stand-in for the reports module's reader: the result class for an operation key of a JSON report.
package org.flywaydb.reports.json;

import org.flywaydb.core.api.output.HtmlResult;
import org.flywaydb.core.extensibility.Plugin;

public interface HtmlResultDeserializer<T extends HtmlResult> extends Plugin {
    Class<T> getDeserializingClass();

    String operationKey();
}

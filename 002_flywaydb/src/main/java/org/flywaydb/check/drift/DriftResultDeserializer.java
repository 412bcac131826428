/*
 * Maps report entries with the operation key "drift", which both DriftResult constructors set,
 * back to DriftResult.
 */
package org.flywaydb.check.drift;

import org.flywaydb.reports.json.HtmlResultDeserializer;

public class DriftResultDeserializer implements HtmlResultDeserializer<DriftResult> {

    public Class<DriftResult> getDeserializingClass() {
        return DriftResult.class;
    }

    public String operationKey() {
        return DriftCommandExtension.COMMAND;
    }
}

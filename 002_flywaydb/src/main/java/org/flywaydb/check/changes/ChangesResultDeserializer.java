/*
 * Registers ChangesResult as the type to deserialize for results keyed by the "changes" command.
 */
package org.flywaydb.check.changes;

import org.flywaydb.reports.json.HtmlResultDeserializer;

public class ChangesResultDeserializer implements HtmlResultDeserializer<ChangesResult> {
    public Class<ChangesResult> getDeserializingClass() {
        return ChangesResult.class;
    }

    public String operationKey() {
        return ChangesCommandExtension.COMMAND;
    }
}

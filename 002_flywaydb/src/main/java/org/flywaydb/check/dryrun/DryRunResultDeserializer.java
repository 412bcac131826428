/*
 * Maps report entries with the operation key "dryrun", which DryRunResult constructors set, back
 * to DryRunResult.
 */
package org.flywaydb.check.dryrun;

import org.flywaydb.reports.json.HtmlResultDeserializer;

public class DryRunResultDeserializer implements HtmlResultDeserializer<DryRunResult> {

    public Class<DryRunResult> getDeserializingClass() {
        return DryRunResult.class;
    }

    public String operationKey() {
        return "dryrun";
    }
}

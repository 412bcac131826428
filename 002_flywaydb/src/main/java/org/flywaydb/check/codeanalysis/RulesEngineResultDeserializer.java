/*
 * Tells the report reader to rebuild entries keyed code as RulesEngineResult, the key that class
 * gives HtmlResult.
 */
package org.flywaydb.check.codeanalysis;

import org.flywaydb.reports.json.HtmlResultDeserializer;

public class RulesEngineResultDeserializer implements HtmlResultDeserializer<RulesEngineResult> {
    @Override
    public Class<RulesEngineResult> getDeserializingClass() {
        return RulesEngineResult.class;
    }

    @Override
    public String operationKey() {
        return "code";
    }
}

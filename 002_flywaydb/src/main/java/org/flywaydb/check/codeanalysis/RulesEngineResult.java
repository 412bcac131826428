/*
 * Holds code-analysis results as an HtmlResult under the operation key code, filled either from
 * ready-made items or by parsing an engine's JSON output; three transient strings carry
 * violation-exception text through Lombok accessors.
 */
package org.flywaydb.check.codeanalysis;

import com.fasterxml.jackson.core.type.TypeReference;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.output.HtmlResult;
import org.flywaydb.core.internal.util.JsonUtils;

public class RulesEngineResult extends HtmlResult {
    public final List<RulesEngineResultItem> results = new ArrayList<>();
    @Getter
    @Setter
    private transient String majorViolationException;
    @Getter
    @Setter
    private transient String minorViolationException;
    @Getter
    @Setter
    private transient String violationException;

    public RulesEngineResult() {
        super(LocalDateTime.now(), "code");
    }

    public RulesEngineResult(Collection<? extends RulesEngineResultItem> results) {
        this();
        this.results.addAll(results);
    }

    public RulesEngineResult(String result) {
        this();
        try {
            results.addAll(JsonUtils.parseJson(result, new TypeReference<ArrayList<RulesEngineResultItem>>() {
            }));
            // Items with a null or empty violation list are dropped, so results lists only files
            // that actually broke a rule.
            results.removeIf(item -> item.violations == null || item.violations.isEmpty());
        } catch (Exception e) {
            throw new FlywayException("Unable to deserialize code analysis result. Output:"
                    + System.lineSeparator()+ result, e);
        }
    }
}

/*
 * Telemetry event named "code analysis" whose public fields CodeCommandExtension.code fills in
 * during a run: the engines used, the failure modes configured, the counts of analyzed files and
 * violations, and the rule lists.
 */
package org.flywaydb.check.codeanalysis;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.extensibility.EventTelemetryModel;

public class CodeAnalysisTelemetryModel extends EventTelemetryModel {
    @Getter @Setter public boolean failOnMajorViolationsEnabled;
    @Getter @Setter public boolean failOnMinorViolationsEnabled;
    @Getter @Setter public boolean strictModeEnabled;
    /**
     * Starts as an empty list because the code command appends to it once for each engine that
     * runs.
     */
    @Getter @Setter public List<String> enginesUsed = new ArrayList<>();
    @Getter @Setter public int analyzedCount;
    @Getter @Setter public int violationsCount;
    @Getter @Setter public List<String> majorRulesConfigured = new ArrayList<>();
    @Getter @Setter public List<String> minorRulesConfigured = new ArrayList<>();
    @Getter @Setter public boolean sqlfluffEnabled;
    @Getter @Setter public boolean regexEnabled;
    /**
     * Set after each engine runs, so the last engine run decides the value.
     */
    @Getter @Setter public boolean passOnRegexMatchUsed;

    public CodeAnalysisTelemetryModel(FlywayTelemetryManager flywayTelemetryManager) {
        super("code analysis", flywayTelemetryManager);
    }
}

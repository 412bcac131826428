/*
 * Telemetry event for the 'code' command that records whether major and minor fail-on checks were
 * enabled and which engines were used. The fields are public and also have getters and setters.
 * enginesUsed starts as an empty list that the setter replaces rather than adds to.
 */
package org.flywaydb.check.codeanalysis;

import java.util.ArrayList;
import java.util.List;

import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.extensibility.EventTelemetryModel;

public class CodeAnalysisTelemetryModel extends EventTelemetryModel {

    public boolean failOnMajorViolationsEnabled;
    public boolean failOnMinorViolationsEnabled;
    public List<String> enginesUsed = new ArrayList<>();
    
    public CodeAnalysisTelemetryModel(FlywayTelemetryManager flywayTelemetryManager) {
        // Every instance reports under the event name "code analysis".
        super("code analysis", flywayTelemetryManager);
    }

    public boolean isFailOnMajorViolationsEnabled() {
        return this.failOnMajorViolationsEnabled;
    }

    public boolean isFailOnMinorViolationsEnabled() {
        return this.failOnMinorViolationsEnabled;
    }

    public List<String> getEnginesUsed() {
        return this.enginesUsed;
    }

    public void setFailOnMajorViolationsEnabled(boolean failOnMajorViolationsEnabled) {
        this.failOnMajorViolationsEnabled = failOnMajorViolationsEnabled;
    }

    public void setFailOnMinorViolationsEnabled(boolean failOnMinorViolationsEnabled) {
        this.failOnMinorViolationsEnabled = failOnMinorViolationsEnabled;
    }

    public void setEnginesUsed(List<String> enginesUsed) {
        this.enginesUsed = enginesUsed;
    }
}

package org.flywaydb.check.codeanalysis;

import java.util.List;

/**
 * A single result item from a code analysis run.
 */
public class RulesEngineResultItem {

    public String filepath;
    /**
     * May be null when built by Gson or the no-arg constructor; the 'code' command streams it
     * without a null check.
     */
    public List<RulesEngineViolation> violations;

    /**
     * The no-argument constructor is what lets Gson create instances.
     */
    public RulesEngineResultItem() {
    }

    public RulesEngineResultItem(String filepath, List<RulesEngineViolation> violations) {
        this.filepath = filepath;
        this.violations = violations;
    }
}

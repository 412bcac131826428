/*
 * One rule hit from an engine: position in the file, description and rule code, with snake_case
 * fields that Gson fills by name.
 */
package org.flywaydb.check.codeanalysis;

public class RulesEngineViolation {
    public int line_no;
    public int line_pos;
    public String description;
    /**
     * Compared exactly against the configured major and minor rule names.
     */
    public String code;

    public RulesEngineViolation(int line_no, int line_pos, String description, String code) {
        this.line_no = line_no;
        this.line_pos = line_pos;
        this.description = description;
        this.code = code;
    }

    /**
     * Lets Gson create instances through a constructor before it sets the fields.
     */
    public RulesEngineViolation() {
    }
}

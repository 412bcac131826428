/*
 * One rule violation with its rule code and description; JsonAlias also accepts start_line_no and
 * start_line_pos for the position fields.
 */
package org.flywaydb.check.codeanalysis;

import com.fasterxml.jackson.annotation.JsonAlias;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class RulesEngineViolation {
    @JsonAlias("start_line_no")
    public int line_no;
    @JsonAlias("start_line_pos")
    public int line_pos;
    public String description;
    public String code;
    public boolean warning;
}

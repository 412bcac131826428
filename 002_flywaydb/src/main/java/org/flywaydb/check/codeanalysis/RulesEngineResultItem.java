/*
 * One analysed file's path with its violations; RulesEngineResult discards items whose list is
 * empty.
 */
package org.flywaydb.check.codeanalysis;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class RulesEngineResultItem {
    public String filepath;
    public List<RulesEngineViolation> violations;
}

// Stand-in for the comparison core's Oracle options.
package org.flywaydb.comparison.core.config.oracle;

import lombok.Data;

@Data
public class OracleOptionsModel {
    private String filterFile;
    private String ignoreRulesFile;
}

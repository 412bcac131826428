// Stand-in for the comparison core's settings ("-redgateCompare.filterFile=..." and per engine).
package org.flywaydb.comparison.core.config;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.comparison.core.config.oracle.OracleOptionsModel;
import org.flywaydb.comparison.core.config.sqlserver.SqlServerOptionsModel;
import org.flywaydb.core.extensibility.ConfigurationExtension;

@Getter
@Setter
public class RedgateCompareConfigurationExtension implements ConfigurationExtension {
    private String filterFile;
    private OracleOptionsModel oracle = new OracleOptionsModel();
    private SqlServerOptionsModel sqlserver = new SqlServerOptionsModel();

    @Override
    public String getNamespace() {
        return "redgateCompare";
    }
}

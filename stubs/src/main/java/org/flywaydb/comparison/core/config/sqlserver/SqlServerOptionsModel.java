// Stand-in for the comparison core's SQL Server options.
package org.flywaydb.comparison.core.config.sqlserver;

import lombok.Data;

@Data
public class SqlServerOptionsModel {
    private String filterFile;
}

/*
 * Maps a JDBC URL to the SQL dialect a rules engine should use.
 */
package org.flywaydb.check.codeanalysis;

import java.util.Arrays;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum RulesEngineDialect {
    ANSI(null),
    BIGQUERY("bigquery"),
    DB2("db2"),
    MYSQL("mysql"),
    ORACLE("oracle"),
    POSTGRES("postgresql"),
    REDSHIFT("redshift"),
    SNOWFLAKE("snowflake"),
    SQLITE("sqlite"),
    TSQL("sqlserver"),
    TEXT(null);

    private final String jdbcType;

    public static RulesEngineDialect fromUrl(String url, RulesEngineDialect defaultValue) {
        if (url == null) {
            return defaultValue;
        }
        return Arrays.stream(values())
                .filter(d -> url.contains(":" + d.jdbcType + ":"))
                .findFirst().orElse(defaultValue);
    }
}

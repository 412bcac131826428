/*
 * Picks a code analysis dialect from a JDBC URL by looking for the ":type:" segment of each
 * constant. It falls back to TEXT when the URL is null or nothing matches.
 */
package org.flywaydb.check.codeanalysis;

import java.util.Arrays;

public enum RulesEngineDialect {
    ANSI(null),
    BIGQUERY ("bigquery"),
    DB2("db2"),
    MYSQL ("mysql"),
    ORACLE("oracle"),
    POSTGRES ("postgresql"),
    REDSHIFT ("redshift"),
    SNOWFLAKE ("snowflake"),
    SQLITE ("sqlite"),
    TSQL ("sqlserver"),
    TEXT (null);

    private final String jdbcType;

    public static RulesEngineDialect fromUrl(String url) {
        if (url == null) {
            return TEXT;
        }

        // Constants are tested in declaration order and the first match wins; a URL starting
        // "jdbc:mysql:" yields MYSQL.
        return Arrays.stream(values())
            .filter(d -> url.contains(":" + d.jdbcType + ":"))
            .findFirst()
            .orElse(TEXT);
    }

    RulesEngineDialect(String jdbcType) {
        this.jdbcType = jdbcType;
    }
}

// Stand-in for the host's database type register.
package org.flywaydb.core.internal.database;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseTypeRegister {
    private static final Pattern ENGINE = Pattern.compile("^jdbc:(?:p6spy:)?(\\w+):");

    /**
     * Hides the password of a JDBC URL, whether given as a parameter or as user:password@.
     */
    public static String redactJdbcUrl(String url) {
        return url == null ? null : url
                .replaceAll("(?i)(password=)[^;&]*", "$1********")
                .replaceAll("(//[^/:@]+:)[^@/]*@", "$1********@");
    }

    /**
     * An unmatched URL gives null in this stub, whereas Flyway throws.
     */
    public static DatabaseType getDatabaseTypeForUrl(String url) {
        Matcher matcher = url == null ? null : ENGINE.matcher(url);
        return matcher != null && matcher.find() ? new DatabaseType(matcher.group(1)) : null;
    }
}

/*
 * Builds a copy of a command-line argument list that is safe to log: JDBC URLs are redacted and
 * any argument after one mentioning a password is replaced. The input list is not changed.
 */
package org.flywaydb.check.legacy.rgcompare;

import java.util.ArrayList;
import java.util.List;

import org.flywaydb.core.internal.database.DatabaseTypeRegister;

public class MaskUtils {
    public static List<String> maskCommand(List<String> command) {
        List<String> maskedCommand = new ArrayList<>();
        boolean isLastValueSensitive = false;

        for (String value : command) {
            // The flag carries over from the previous argument, so in ["-password", "x"] the "x"
            // becomes asterisks; a trailing "-password" masks nothing.
            if (isLastValueSensitive) {
                maskedCommand.add("********");
                isLastValueSensitive = false;
                continue;
            }

            // A JDBC check comes first, so an argument containing both "jdbc:" and "password" is
            // redacted but does not mask the next one.
            if (value.toLowerCase().contains("jdbc:")) {
                value = DatabaseTypeRegister.redactJdbcUrl(value);
            } else if (value.toLowerCase().contains("password")) {
                isLastValueSensitive = true;
            }

            maskedCommand.add(value);
        }

        return maskedCommand;
    }

}

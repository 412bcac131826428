/*
 * Returns the first compare engine, in list order, that handles the configured database. If none
 * does, it throws a FlywayException naming the command.
 */
package org.flywaydb.check.utils;

import java.util.List;

import org.flywaydb.check.CheckConfigurationExtension;
import org.flywaydb.check.CompareEngine;
import org.flywaydb.core.api.FlywayException;

public class CompareEngineUtils {
    public static CompareEngine getCompareEngine(CheckConfigurationExtension configurationExtension, List<CompareEngine> compareEngines, String command) {
        for (CompareEngine compareEngine : compareEngines) {
            if (compareEngine.handlesDatabase(configurationExtension)) {
                return compareEngine;
            }
        }

        String exception = "Unsupported database type for " + command;

        // Each URL is added to the message only when no engine recognises it, so the error points
        // at the URL or URLs at fault; if both are recognised, only the headline remains.
        if (compareEngines.stream().noneMatch(p -> p.handlesUrl(configurationExtension.getCompareUrl()))) {
            exception += System.lineSeparator() + "\tCompare url: " + configurationExtension.getCompareUrl();
        }
        if (compareEngines.stream().noneMatch(p -> p.handlesUrl(configurationExtension.getCompareBuildUrl()))) {
            exception += System.lineSeparator() + "\tBuild url: " + configurationExtension.getCompareBuildUrl();
        }

        throw new FlywayException(exception);
    }
}

/*
 * Picks the check-tasks plugin for the configured database, or throws a FlywayException explaining
 * which URLs no plugin accepts. Plugins are tried in the register's order, and the first whose
 * handlesDatabase returns true wins.
 */
package org.flywaydb.check.utils;

import java.util.List;

import org.flywaydb.check.CheckConfigurationExtension;
import org.flywaydb.check.CheckTasksPlugin;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.util.StringUtils;

public class CompareEngineUtils {

    public static CheckTasksPlugin getCompareEngine(Configuration config,
                                                    CheckConfigurationExtension checkConfig,
                                                    String command) {

        List<CheckTasksPlugin> checkTasksPlugins = config.getPluginRegister().getPlugins(CheckTasksPlugin.class);

        for (CheckTasksPlugin checkTasksPlugin : checkTasksPlugins) {
            if (checkTasksPlugin.handlesDatabase(config)) {
                return checkTasksPlugin;
            }
        }

        // The message always names the command; URL lines are added only for URLs that no plugin
        // accepts through handlesUrl.
        String errorMessage = "Unsupported database type for " + command;

        if (checkTasksPlugins.stream().noneMatch(p -> p.handlesUrl(config, config.getUrl()))) {
            errorMessage += System.lineSeparator() + "\tCompare url: " + config.getUrl();
        }

        // Assumes the named build environment exists in the configuration; an unknown name makes
        // the lookup return null and the getUrl call throw.
        String buildUrl = StringUtils.hasText(checkConfig.getBuildEnvironment())
                          ? config.getModernConfig().getEnvironments().get(checkConfig.getBuildEnvironment()).getUrl()
                          : null;

        // The build line is added whenever no plugin accepts buildUrl, and a null or blank
        // buildUrl is never counted as accepted.
        if (checkTasksPlugins.stream().noneMatch(p -> StringUtils.hasText(buildUrl) && p.handlesUrl(config, buildUrl))) {
            errorMessage += System.lineSeparator() + "\tBuild url: " + buildUrl;
        }

        // This is reached only when no plugin handles the database, so the method either returns a
        // plugin or throws.
        throw new FlywayException(errorMessage);
    }

}

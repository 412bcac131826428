/*
 * Uses the currently selected environment as either side of a diff by writing its name into the
 * registered DiffConfigurationExtension.
 */
package org.flywaydb.check.diff;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.develop.diff.DiffConfigurationExtension;

class DatabaseCheckComparisonSource implements CheckComparisonSource {
    @Override
    public void configureDiffSource(Configuration config) {
        DiffConfigurationExtension diffConfig =
                config.getPluginRegister().getPlugin(DiffConfigurationExtension.class);
        diffConfig.setSource(config.getCurrentEnvironmentName());
    }
    @Override
    public void configureDiffTarget(Configuration config) {
        // Reads the same current environment name as configureDiffSource, so calling both on one
        // configuration makes source and target identical.
        DiffConfigurationExtension diffConfig =
                config.getPluginRegister().getPlugin(DiffConfigurationExtension.class);
        diffConfig.setTarget(config.getCurrentEnvironmentName());
    }
}

// Stand-in for the compare CLI's engine options: the stand-in CLI's engines take no options of their own
// beyond the schema and filter options that the program passes itself.
package org.flywaydb.compare.rg.utils;

import java.util.List;

import org.flywaydb.compare.rg.models.RGCompareEngineName;
import org.flywaydb.comparison.core.config.RedgateCompareConfigurationExtension;
import org.flywaydb.core.api.configuration.Configuration;

public class RGCompareOptionUtils {
    public static Object getOptionsModel(RGCompareEngineName engineName, Configuration configuration) {
        RedgateCompareConfigurationExtension config = configuration.getPluginRegister().getPlugin(RedgateCompareConfigurationExtension.class);
        return switch (engineName.name()) {
            case "oracle" -> config.getOracle();
            case "sqlserver" -> config.getSqlserver();
            default -> null;
        };
    }

    public static List<String> getOptions(Object optionsModel) {
        return List.of();
    }
}

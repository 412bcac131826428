package org.flywaydb.check.codeanalysis;

import org.flywaydb.check.CheckConfigurationExtension;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.Plugin;

/**
 * A code analysis engine, run by the 'code' command.
 */
public interface RulesEngine extends Plugin {

    /**
     * May return null when there is nothing to report.
     */
    RulesEngineResult run(CheckConfigurationExtension checkConfiguration, Configuration flywayConfiguration);

}

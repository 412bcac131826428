/*
 * Plugin contract for a code-analysis engine that turns the check and Flyway configurations into a
 * result and reports its type name.
 */
package org.flywaydb.check.codeanalysis;

import org.flywaydb.check.CheckConfigurationExtension;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.Plugin;

public interface RulesEngine extends Plugin {
    RulesEngineResult run(CheckConfigurationExtension config, Configuration flywayConfig);

    String getEngineType();

    default boolean isPassOnRegexMatchUsed() {
        return false;
    }
}

// Stand-in for the host's configuration extension: its settings are "-<namespace>.<name>=value".
package org.flywaydb.core.extensibility;

public interface ConfigurationExtension extends Plugin {
    String getNamespace();

    default String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        return null;
    }
}

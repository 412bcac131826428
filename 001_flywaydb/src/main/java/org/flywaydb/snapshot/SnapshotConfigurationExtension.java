/*
 * Holds the snapshot settings, an output filename and an ignore-rules file, read from
 * flyway.snapshot.* properties or mapped from environment variables. validate must run after
 * extraction, because the filename is the only required setting.
 */
package org.flywaydb.snapshot;

import java.util.Map;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.extensibility.ConfigurationExtension;

public class SnapshotConfigurationExtension implements ConfigurationExtension {
    private static final String COMMAND = "SNAPSHOT";
    /**
     * Lowercasing the command name gives the prefix flyway.snapshot. for both property keys.
     */
    private static final String PROPERTY_PREFIX = "flyway." + COMMAND.toLowerCase() + ".";

    public static final String FILENAME = PROPERTY_PREFIX + "filename";
    public static final String IGNORE_RULES_FILE = PROPERTY_PREFIX + "ignoreRulesFile";

    private String filename;
    private String ignoreRulesFile;

    public void extractParametersFromConfiguration(Map<String, String> configuration) {
        // A key absent from the map keeps the current value, so values set earlier or through the
        // setters survive; the recognised keys are then removed from the map.
        filename = configuration.getOrDefault(FILENAME, filename);
        ignoreRulesFile = configuration.getOrDefault(IGNORE_RULES_FILE, ignoreRulesFile);

        configuration.remove(FILENAME);
        configuration.remove(IGNORE_RULES_FILE);
    }

    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        // Any other variable name returns null.
        switch (environmentVariable) {
            case ("FLYWAY_PLUGINS_SNAPSHOT_FILENAME"):
                return FILENAME;
            case ("FLYWAY_PLUGINS_SNAPSHOT_IGNORE_RULES_FILE"):
                return IGNORE_RULES_FILE;
            default:
                return null;
        }
    }

    public void validate() {
        // The ignore-rules file is not checked and may stay null.
        if (filename == null) {
            throw new FlywayException(FILENAME + " cannot be null");
        }
    }

    public String getFilename() {
        return filename;
    }

    public String getIgnoreRulesFile() {
        return ignoreRulesFile;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setIgnoreRulesFile(String ignoreRulesFile) {
        this.ignoreRulesFile = ignoreRulesFile;
    }
}

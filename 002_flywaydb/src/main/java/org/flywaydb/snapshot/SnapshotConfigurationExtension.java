/*
 * Holds the snapshot command's setting, the output filename, under the "snapshot" namespace. It
 * maps the matching environment variable to the property key, and validate() rejects a missing
 * filename.
 */
package org.flywaydb.snapshot;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.extensibility.ConfigurationExtension;

public class SnapshotConfigurationExtension implements ConfigurationExtension {
    private static final String COMMAND = "SNAPSHOT";
    /**
     * Evaluates to "flyway.snapshot.", so SNAPSHOT_FILENAME becomes "flyway.snapshot.filename".
     */
    private static final String PROPERTY_PREFIX = "flyway." + COMMAND.toLowerCase() + ".";

    public static final String SNAPSHOT_FILENAME = PROPERTY_PREFIX + "filename";

    private String filename;

    @Override
    public String getNamespace() {
        return COMMAND.toLowerCase();
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        switch (environmentVariable) {
            case "FLYWAY_SNAPSHOT_FILENAME":
                return SNAPSHOT_FILENAME;
        }
        // Any other variable returns null, meaning it is not handled here.
        return null;
    }

    public void validate() {
        // Only null is rejected; an empty filename passes and fails later when the file is opened.
        if (this.filename == null) {
            throw new FlywayException(SNAPSHOT_FILENAME + " cannot be null");
        }
    }

    public String getFilename() {
        return this.filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}

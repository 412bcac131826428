// Stand-in for the host's general settings.
package org.flywaydb.core.internal.configuration.models;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class FlywayModel {
    private String environment = "default";
    private List<String> locations = new ArrayList<>(List.of("filesystem:sql"));
    private String table = "flyway_schema_history";
    /**
     * Null here, whereas Flyway's default baseline version is 1.
     */
    private String baselineVersion;
    private boolean cleanDisabled = true;
    private boolean validateOnMigrate = true;
    private String target = "latest";
    private List<String> ignoreMigrationPatterns = new ArrayList<>(List.of("*:future"));
    private String reportFilename = "report";
    private String workingDirectory;
}

// Stand-in for the develop module's snapshot settings.
package org.flywaydb.develop.snapshot;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.extensibility.ConfigurationExtension;

@Getter
@Setter
public class SnapshotConfigurationExtension implements ConfigurationExtension {
    private String source;
    private String buildEnvironment;
    private String buildVersion;
    private List<String> buildCherryPick;
    private String filename;

    @Override
    public String getNamespace() {
        return "snapshot";
    }
}

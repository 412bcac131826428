// Stand-in for the develop module's diff settings.
package org.flywaydb.develop.diff;

import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.extensibility.ConfigurationExtension;

@Getter
@Setter
public class DiffConfigurationExtension implements ConfigurationExtension {
    private String source;
    private String target;
    private String buildEnvironment;
    private String buildVersion;
    private List<String> buildCherryPick;
    private Collection<String> snapshotSchemas;
    private boolean includeDefinitions;
    private boolean communityEditionAllowed;

    @Override
    public String getNamespace() {
        return "diff";
    }
}

// Stand-in for the host's cherry-pick setting: "-cherryPick=<version or description>,...".
package org.flywaydb.cherrypick;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.extensibility.ConfigurationExtension;

@Getter
@Setter
public class CherryPickConfigurationExtension implements ConfigurationExtension {
    private List<String> cherryPick;

    @Override
    public String getNamespace() {
        return "";
    }
}

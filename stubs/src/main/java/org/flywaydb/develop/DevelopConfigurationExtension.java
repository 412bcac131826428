// Stand-in for the develop module's settings: the schema-model folder ("-schemaModelLocation=") and its schemas.
package org.flywaydb.develop;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.extensibility.ConfigurationExtension;

@Getter
@Setter
public class DevelopConfigurationExtension implements ConfigurationExtension {
    private String schemaModelLocation = "schema-model";
    private List<String> schemaModelSchemas;

    @Override
    public String getNamespace() {
        return "";
    }
}

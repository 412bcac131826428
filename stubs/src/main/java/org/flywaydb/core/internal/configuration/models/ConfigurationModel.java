// Stand-in for the host's settings model: the environments and the general settings.
package org.flywaydb.core.internal.configuration.models;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

@Data
public class ConfigurationModel {
    private Map<String, EnvironmentModel> environments = new LinkedHashMap<>();
    private FlywayModel flyway = new FlywayModel();
}

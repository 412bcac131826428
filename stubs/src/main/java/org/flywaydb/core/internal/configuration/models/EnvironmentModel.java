// Stand-in for the host's environment settings.
package org.flywaydb.core.internal.configuration.models;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class EnvironmentModel {
    private String url;
    private String user;
    private String password;
    private List<String> schemas = new ArrayList<>();
    private String provisioner;
}

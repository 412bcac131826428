// Stand-in for the host's environment as a connection sees it.
package org.flywaydb.core.internal.configuration.models;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ResolvedEnvironment {
    private String url;
    private String user;
    private String password;
    private List<String> schemas = new ArrayList<>();
}

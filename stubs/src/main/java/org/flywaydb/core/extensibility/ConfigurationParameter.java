// Stand-in for the host's description of a setting or flag, shown in the help text.
package org.flywaydb.core.extensibility;

import java.util.List;

public class ConfigurationParameter {
    public final String name;
    public final String description;
    public final boolean required;
    public final List<String> subCommands;

    public ConfigurationParameter(String name, String description, boolean required) {
        this(name, description, required, List.of());
    }

    public ConfigurationParameter(String name, String description, boolean required, List<String> subCommands) {
        this.name = name;
        this.description = description;
        this.required = required;
        this.subCommands = subCommands;
    }
}

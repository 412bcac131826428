// Stand-in for the host's command extension. Each form of handle calls the other, so an implementation overrides one.
package org.flywaydb.core.extensibility;

import java.util.List;
import java.util.stream.Collectors;

import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.internal.util.Pair;
import org.flywaydb.core.internal.util.StringUtils;
import org.flywaydb.core.internal.util.TelemetryUtils;

public interface CommandExtension extends Plugin {
    boolean handlesCommand(String command);

    default boolean handlesParameter(String parameter) {
        return false;
    }

    default OperationResult handle(String command, Configuration config, List<String> flags) throws FlywayException {
        return handle(command, config, flags, TelemetryUtils.getTelemetryManager(config));
    }

    default OperationResult handle(String command, Configuration config, List<String> flags,
                                   FlywayTelemetryManager flywayTelemetryManager) throws FlywayException {
        return handle(command, config, flags);
    }

    default String getDescription() {
        return "";
    }

    default List<ConfigurationParameter> getConfigurationParameters() {
        return List.of();
    }

    default List<ConfigurationParameter> getFlags() {
        return List.of();
    }

    default String getExample() {
        return null;
    }

    default String getExamplePerSubCmd(String subCmd) {
        return null;
    }

    default List<Pair<String, String>> getUsage() {
        return List.of();
    }

    default String getHelpText() {
        StringBuilder help = new StringBuilder();
        getUsage().forEach(u -> help.append("Usage: ").append(u.getLeft()).append(" [flags] [-<setting>=<value>...]\n"));
        help.append("\nDescription:\n  ").append(getDescription()).append("\n");
        if (!getFlags().isEmpty()) {
            help.append("\nFlags:\n");
            getFlags().forEach(f -> help.append(String.format("  %-12s %s%n", f.name, f.description)));
        }
        if (!getConfigurationParameters().isEmpty()) {
            help.append("\nParameters:\n");
            getConfigurationParameters().forEach(p -> help.append(String.format("  -%-30s %s%s%s%n",
                    p.name.replaceFirst("^flyway\\.", ""), p.description.replace("\n", " "),
                    p.required ? " (required)" : "",
                    p.subCommands.isEmpty() ? "" : " [" + String.join(", ", p.subCommands) + "]")));
        }
        List<String> examples = getFlags().stream().map(f -> getExamplePerSubCmd(f.name))
                .filter(StringUtils::hasText).collect(Collectors.toList());
        if (StringUtils.hasText(getExample())) {
            examples.add(0, getExample());
        }
        if (!examples.isEmpty()) {
            help.append("\nExamples:\n");
            examples.forEach(e -> help.append("  ").append(e.trim()).append("\n"));
        }
        return help.toString();
    }
}

// Stand-in for the host's command line: stubs/host <command> [-flag] [-X] [-<setting>=<value>]...
package org.flywaydb.commandline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.api.output.CompositeResult;
import org.flywaydb.core.api.output.HtmlResult;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.extensibility.ConfigurationExtension;

public class Main {
    private static final Log LOG = LogFactory.getLog(Main.class);

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * Runs one command and returns the exit code: 1 where the command failed or a result carries an error.
     */
    public static int run(String... args) {
        String command = null;
        List<String> flags = new ArrayList<>();
        Map<String, String> settings = new LinkedHashMap<>();
        for (String arg : args) {
            if (arg.equals("-X")) {
                LogFactory.setDebug(true);
            } else if (arg.startsWith("-") && arg.contains("=")) {
                settings.put(arg.substring(1, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            } else if (arg.startsWith("-")) {
                flags.add(arg);
            } else if (command == null) {
                // Only the first bare argument becomes the command and later ones are ignored,
                // unlike the Flyway command line, which runs each command it is given in turn.
                command = arg;
            }
        }
        try {
            ClassicConfiguration config = new ClassicConfiguration();
            // Settings come only from environment variables and then arguments, so arguments win;
            // the Flyway command line also reads configuration files, which this stub does not.
            config.configure(environmentSettings(config));
            config.configure(settings);
            String name = command;
            CommandExtension commandExtension = config.getPluginRegister().getPlugins(CommandExtension.class).stream()
                    .filter(e -> name != null && e.handlesCommand(name)).findFirst()
                    .orElseThrow(() -> new FlywayException("Invalid argument: " + name + ". Commands: " + String.join(", ",
                            config.getPluginRegister().getPlugins(CommandExtension.class).stream()
                                    .flatMap(e -> e.getUsage().stream()).map(u -> u.getLeft()).toList())));
            OperationResult result = commandExtension.handle(command, config, flags);
            List<HtmlResult> results = new ArrayList<>();
            if (result instanceof HtmlResult htmlResult) {
                results.add(htmlResult);
            } else if (result instanceof CompositeResult<?> composite) {
                composite.individualResults.stream().filter(HtmlResult.class::isInstance).map(HtmlResult.class::cast).forEach(results::add);
            }
            if (!results.isEmpty()) {
                ReportWriter.write(config, results);
            }
            int exitCode = 0;
            for (HtmlResult htmlResult : results) {
                if (htmlResult.getException() != null) {
                    LOG.error(htmlResult.getOperation() + ": " + htmlResult.getException().getMessage());
                    exitCode = 1;
                }
            }
            return exitCode;
        } catch (Exception e) {
            LOG.error(e.getMessage());
            if (LOG.isDebugEnabled()) {
                e.printStackTrace();
            }
            return 1;
        }
    }

    /**
     * The settings that the configuration extensions map from environment variables.
     */
    public static Map<String, String> environmentSettings(ClassicConfiguration config) {
        Map<String, String> settings = new LinkedHashMap<>();
        for (ConfigurationExtension extension : config.getPluginRegister().getPlugins(ConfigurationExtension.class)) {
            System.getenv().forEach((variable, value) -> {
                String key = extension.getConfigurationParameterFromEnvironmentVariable(variable);
                if (key != null) {
                    settings.put(key, value);
                }
            });
        }
        return settings;
    }
}

/*
 * Implements the snapshot command. It first checks the licence edition, then reads the snapshot
 * settings plugin and sorts the registered compare engines. The first engine that handles the main
 * database URL produces a snapshot, which is written to the configured file, and a SnapshotResult
 * naming that file is returned. A failed write, or no matching engine, ends in a FlywayException.
 */
package org.flywaydb.snapshot;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.flywaydb.LicenseGuard;
import org.flywaydb.check.CompareEngine;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.extensibility.ConfigurationParameter;
import org.flywaydb.core.internal.license.Edition;
import org.flywaydb.core.internal.util.Pair;

public class SnapshotCommandExtension implements CommandExtension {
    private static final Log LOG = LogFactory.getLog(SnapshotCommandExtension.class);

    private static final String COMMAND = "snapshot";

    @Override
    public boolean handlesCommand(String command) {
        return command.equals(COMMAND);
    }

    /**
     * Declares no command-line parameters of its own.
     */
    public boolean handlesParameter(String parameter) {
        return false;
    }

    @Override
    public OperationResult handle(String command, Configuration config, List<String> flags,
                                  FlywayTelemetryManager flywayTelemetryManager) throws FlywayException {
        // Any other command yields null rather than an error.
        if (!handlesCommand(command)) {
            return null;
        }

        // The licence guard runs before any configuration is read or validated.
        LicenseGuard.guard(config, Arrays.asList(Edition.TIER3, Edition.ENTERPRISE, Edition.PRO), "flyway " + COMMAND);

        SnapshotConfigurationExtension configurationExtension =
                (SnapshotConfigurationExtension)config.getPluginRegister().getPlugin(SnapshotConfigurationExtension.class);
        // sorted() uses the engines' natural ordering, so CompareEngine must be Comparable, and
        // that order decides which engine wins when several accept the URL.
        List<CompareEngine> compareEngines = config.getPluginRegister().getPlugins(CompareEngine.class).stream()
                .sorted()
                .collect(Collectors.toList());
        // Throws if no filename is configured, before any engine does work.
        configurationExtension.validate();

        for (CompareEngine compareEngine : compareEngines) {
            if (compareEngine.handlesUrl(config.getUrl())) {
                String filename = configurationExtension.getFilename();

                String snapshot = compareEngine.generateSnapshot(configurationExtension, config);

                // FileWriter uses the platform default charset and overwrites any existing file; a
                // write error becomes a FlywayException that carries only the original message.
                try (FileWriter fileWriter = new FileWriter(filename)) {
                    fileWriter.write(snapshot);
                } catch (Exception e) {
                    throw new FlywayException("Unable to write snapshot to " + filename + ": " + e.getMessage());
                }

                LOG.info("Result of snapshot written to " + filename);

                // success is always true here, since failures are reported by exceptions.
                return new SnapshotResult(true, filename);
            }
        }

        throw new FlywayException("No compare engine found for the configured database.");
    }

    public String getDescription() {
        return "[enterprise] Produces a snapshot of the database specified in flyway.url";
    }

    public List<ConfigurationParameter> getConfigurationParameters() {
        List<ConfigurationParameter> configurationParameters = new ArrayList<>();
        configurationParameters.add(new ConfigurationParameter(SnapshotConfigurationExtension.FILENAME,
                "Destination filename for the snapshot", true));
        return configurationParameters;
    }

    public String getExample() {
        return "flyway " + COMMAND + " " +
                "-url=jdbc:example:jdbcurl " +
                "-user=username " +
                "-password=password ";
    }

    public List<Pair<String, String>> getUsage() {
        return Collections.singletonList(Pair.of(COMMAND, getDescription()));
    }
}

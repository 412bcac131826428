/*
 * Runs the enterprise-only "snapshot" command. It first checks the licence tier, then reads the
 * snapshot settings and collects the registered compare engines. It fails fast if no filename is
 * set. The first engine, in sorted order, that accepts the connection URL renders the snapshot,
 * which is written to the file. If no engine accepts the URL, the command fails.
 */
package org.flywaydb.snapshot;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.flywaydb.check.CompareEngine;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.extensibility.ConfigurationParameter;
import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.extensibility.Tier;
import org.flywaydb.core.internal.util.Pair;

public class SnapshotCommandExtension implements CommandExtension {
	private static final Log LOG = LogFactory.getLog(SnapshotCommandExtension.class);
    public static final String COMMAND = "snapshot";

	@Override
	public boolean handlesCommand(String command) {
		return command.equals(COMMAND);
	}

    @Override
    public boolean handlesParameter(String parameter) {
        return false;
    }

    @Override
    public OperationResult handle(String command, Configuration config, List<String> flags, FlywayTelemetryManager flywayTelemetryManager) throws FlywayException {
		// Any other command yields null rather than an error.
		if (!handlesCommand(command)) {
			return null;
		}

		// Runs before any configuration is read, so an unlicensed tier stops the command before
		// any database or file work.
		LicenseGuard.guard(config, Arrays.asList(new Tier[]{Tier.ENTERPRISE}), "flyway snapshot");

        SnapshotConfigurationExtension configurationExtension = config.getPluginRegister().getPlugin(SnapshotConfigurationExtension.class);
        // sorted() uses the engines' natural order, and that order decides which engine wins when
        // several accept the same URL.
        List<CompareEngine> compareEngines = config.getPluginRegister().getPlugins(CompareEngine.class)
                .stream()
                .sorted()
                .collect(Collectors.toList());

        // Checked before the loop so a missing filename fails before a possibly costly snapshot is
        // generated.
        configurationExtension.validate();

        for (CompareEngine compareEngine : compareEngines) {
            if (compareEngine.handlesUrl(config.getUrl())) {
                String filename = configurationExtension.getFilename();
                String snapshot = compareEngine.generateSnapshot(config);
                // FileWriter replaces any existing file at this path and encodes with the platform
                // default charset.
                try (FileWriter fileWriter = new FileWriter(filename)) {
                    fileWriter.write(snapshot);
                }
                catch (Exception e) {
                    // Any write failure, whatever its type, surfaces as a FlywayException carrying
                    // the filename and the original message.
                    throw new FlywayException("Unable to write snapshot to " + filename + ": " + e.getMessage());
                }
                LOG.info("Result of snapshot written to " + filename);
                return new SnapshotResult(true, filename);
            }
        }

        // Reached when no engines are registered or none accepts the URL.
        throw new FlywayException("No compare engine found for the configured database.");
	}

    @Override
    public String getDescription() {
        return "[enterprise] Produces a snapshot of the database specified in flyway.url";
    }

    @Override
    public List<ConfigurationParameter> getConfigurationParameters() {
        List<ConfigurationParameter> configurationParameters = new ArrayList<>();
        // The only parameter this command advertises is the snapshot file key,
        // flyway.snapshot.filename.
        configurationParameters.add(new ConfigurationParameter(SnapshotConfigurationExtension.SNAPSHOT_FILENAME, "Destination filename for the snapshot", true));

        return configurationParameters;
    }

    @Override
    public String getExample() {
        return "flyway snapshot -url=jdbc:example:jdbcurl -user=username -password=password ";
    }

    @Override
    public List<Pair<String, String>> getUsage() {
        return Collections.singletonList(Pair.of("snapshot", getDescription()));
    }
}

/*
 * Runs the dryrun command: it first checks that the configuration holds a premium licence, then
 * runs a migration whose dry-run output goes into an in-memory buffer, and returns that text in a
 * DryRunResult. A failure in either step is recorded on the telemetry event and returned inside a
 * result with empty text instead of being thrown. A licence failure is also flagged.
 */
package org.flywaydb.check.dryrun;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.extensibility.EventTelemetryModel;
import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.extensibility.Tier;

public class DryRunCommandExtension implements CommandExtension {
	public static final String COMMAND = "dryrun";
	
	@Override
	public boolean handlesCommand(String command) {
		// Exact, case-sensitive match only.
		return command.equals(COMMAND);
	}

	public boolean handlesParameter(String parameter) {
		return false;
	}

	@Override
	public OperationResult handle(String command, Configuration config, List<String> flags,
			FlywayTelemetryManager flywayTelemetryManager) throws FlywayException {
		// Try-with-resources closes the telemetry model after every return path, including both
		// failure returns.
		try (EventTelemetryModel eventTelemetryModel = new EventTelemetryModel(COMMAND, flywayTelemetryManager)) {
			try {
				LicenseGuard.guard(config, Tier.PREMIUM, "flyway check -dryrun");
			} catch (Exception e) {
				eventTelemetryModel.setException(e);
				DryRunResult dryRunResult = new DryRunResult("");
				dryRunResult.setException(e);
				// This flag is what separates a licence failure from the migration failure path
				// below.
				dryRunResult.setLicenseFailed(true);
				return dryRunResult;
			}
			try {
				OutputStream outputStream = new ByteArrayOutputStream();	
	
				Flyway.configure().configuration(config).dryRunOutput(outputStream).load().migrate();
	
				// Decodes the buffered bytes with the platform default charset.
				return new DryRunResult(outputStream.toString());
			} catch (Exception e) {
				eventTelemetryModel.setException(e);
				DryRunResult dryRunResult = new DryRunResult("");
				dryRunResult.setException(e);
				return dryRunResult;
			}
		}
	}
}

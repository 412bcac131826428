/*
 * Produces Flyway check change and drift reports by comparing two states of a database schema. It
 * picks a source and a target comparison object from the check settings. Each object writes itself
 * into the diff plugin configuration. The "diff" command extension then runs, and its differences
 * are converted into a report. Both report entry points wrap the given configuration in a new
 * ClassicConfiguration and then change plugin settings through its plugin register: diff source
 * and target, filter file, snapshot filename and the build provisioner. The handles methods only
 * ask whether some comparison performer accepts the target URL or the deployed snapshot.
 */
package org.flywaydb.check.diff;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import lombok.CustomLog;
import lombok.NoArgsConstructor;

import org.flywaydb.check.CheckConfigurationExtension;
import org.flywaydb.check.CheckTasksPlugin;
import org.flywaydb.check.changes.ChangesResult;
import org.flywaydb.check.drift.DriftResult;
import org.flywaydb.check.utils.CompareResultConverter;
import org.flywaydb.check.utils.MigrationUtils;
import org.flywaydb.comparison.core.CompareErrorCode;
import org.flywaydb.comparison.core.ComparisonPerformerRegister;
import org.flywaydb.comparison.core.config.RedgateCompareConfigurationExtension;
import org.flywaydb.comparison.core.config.oracle.OracleOptionsModel;
import org.flywaydb.comparison.core.config.sqlserver.SqlServerOptionsModel;
import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.comparison.core.models.sources.DatabaseComparisonSource;
import org.flywaydb.comparison.core.models.sources.SnapshotComparisonSource;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.internal.configuration.ConfigUtils;
import org.flywaydb.core.internal.configuration.models.EnvironmentModel;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerMode;
import org.flywaydb.core.internal.database.DatabaseTypeRegister;
import org.flywaydb.core.internal.util.CommandExtensionUtils;
import org.flywaydb.core.internal.util.StringUtils;
import org.flywaydb.develop.diff.DiffCommandResult;
import org.flywaydb.develop.diff.DiffConfigurationExtension;
import org.flywaydb.develop.snapshot.SnapshotConfigurationExtension;

/**
 * Holds no fields, so every call gets all of its state from the configuration and its plugin
 * register.
 */
@NoArgsConstructor
@CustomLog
public class DiffCheckTasksPlugin implements CheckTasksPlugin {

	@Override
	public ChangesResult generateChangeReport(Configuration originalConfig) {
		// The plugin settings changed later are reached through this wrapper rather than through
		// originalConfig.
		ClassicConfiguration config = new ClassicConfiguration(originalConfig);
		CheckConfigurationExtension checkConfig = config.getPluginRegister().getPlugin(CheckConfigurationExtension.class);
		// The changes source decides what the "latest" side is: migrations or snapshots for
		// MIGRATIONS, and the schema model for SCHEMA_MODEL.
		return switch (checkConfig.getChangesSource()) {
			case MIGRATIONS -> generateChangeReportFromMigrations(config, checkConfig);
			case SCHEMA_MODEL -> generateChangeReportFromSchemaModel(config, checkConfig);
		};
	}

	@Override
	public DriftResult generateDriftReport(Configuration originalConfig) {

		ClassicConfiguration config = new ClassicConfiguration(originalConfig);
		CheckConfigurationExtension checkConfig = config.getPluginRegister().getPlugin(CheckConfigurationExtension.class);
		boolean hasBuildEnvironment = StringUtils.hasText(checkConfig.getBuildEnvironment());

		// A target URL is required before either drift path is chosen, so a DeployedSnapshot on
		// its own is not enough for drift.
		if (!StringUtils.hasText(config.getUrl())) {
			throw new FlywayException("Drift - URL is empty");
		}

		// The build environment is resolved with ProvisionerMode.Provision just to read its URL.
		// When both a build environment URL and a DeployedSnapshot exist, the build path wins.
		if (hasBuildEnvironment && StringUtils.hasText(config.getResolvedEnvironment(checkConfig.getBuildEnvironment(), ProvisionerMode.Provision, null).getUrl())) {

			LOG.info("Drift - Calculating drift on target using build environment");

			return driftBetweenBuildAndLive(config);
		} else if (StringUtils.hasText(checkConfig.getDeployedSnapshot())) {

			LOG.info("Drift - Calculating drift on target using DeployedSnapshot");

			return driftBetweenSnapshotAndLive(config, checkConfig);
		}
		throw new FlywayException("Drift - URL detected, but both BuildEnvironment URL and DeployedSnapshot are empty");
	}

	@Override
	public boolean handlesUrl(Configuration config, String url) {
		// Only the URL is set on an otherwise empty environment, so the performer lookup depends
		// on that URL alone.
		ResolvedEnvironment resolvedEnvironment = new ResolvedEnvironment();
		resolvedEnvironment.setUrl(url);
		return ComparisonPerformerRegister.getComparisonPerformerBySource(config, new DatabaseComparisonSource(resolvedEnvironment)).isPresent();
	}

	@Override
	public boolean handlesDatabase(Configuration config) {
		CheckConfigurationExtension checkConfig = config.getPluginRegister().getPlugin(CheckConfigurationExtension.class);
		// ProvisionerMode.Skip resolves the current environment without provisioning it. A URL
		// found here takes precedence, and the deployed snapshot is checked only when there is no
		// URL.
		ResolvedEnvironment env = config.getResolvedEnvironment(config.getCurrentEnvironmentName(), ProvisionerMode.Skip, null);
		if (env != null && StringUtils.hasText(env.getUrl())) {
			return ComparisonPerformerRegister.getComparisonPerformerBySource(config, new DatabaseComparisonSource(env)).isPresent();
		}

		String snapshot = checkConfig.getDeployedSnapshot();
		if (StringUtils.hasText(snapshot)) {
			Path path = Path.of(ConfigUtils.getFilenameWithWorkingDirectory(snapshot, config));
			// A null schema list becomes empty here; unlike getDeployedSnapshotSchemas, there is
			// no fallback to the Flyway schemas.
			List<String> schemas = checkConfig.getDeployedSnapshotSchemas()!=null?Arrays.asList(checkConfig.getDeployedSnapshotSchemas()):List.of();
			return ComparisonPerformerRegister.getComparisonPerformerBySource(config, new SnapshotComparisonSource(path, schemas)).isPresent();
		}

		return false;
	}

	/**
	 * Paths are tried in this order: build environment with a URL, then NextSnapshot against
	 * DeployedSnapshot, then NextSnapshot against the live URL. For example, a NextSnapshot with
	 * neither a DeployedSnapshot nor a URL throws.
	 */
	private ChangesResult generateChangeReportFromMigrations(Configuration config, CheckConfigurationExtension checkConfig) {
		boolean hasBuildEnvironment = StringUtils.hasText(checkConfig.getBuildEnvironment());

		if (hasBuildEnvironment && StringUtils.hasText(config.getResolvedEnvironment(checkConfig.getBuildEnvironment(), ProvisionerMode.Provision, null).getUrl())) {

			LOG.info("Changes - Calculating changes using build environment");

			return compareBuildCurrentWithBuildLatest(config, checkConfig);
		} else if (StringUtils.hasText(checkConfig.getNextSnapshot())) {
			if (StringUtils.hasText(checkConfig.getDeployedSnapshot())) {

				LOG.info("Changes - Calculating changes using NextSnapshot & DeployedSnapshot");

				return compareSnapshotCurrentWithSnapshotLatest(config, checkConfig);
			} else if (StringUtils.hasText(config.getUrl())) {

				LOG.info("Changes - Calculating changes using NextSnapshot & target environment");

				return compareLiveCurrentWithSnapshotLatest(config, checkConfig);
			}
			throw new FlywayException("Changes - NextSnapshot detected, but both URL and Deployed Snapshot are empty");
		}
		throw new FlywayException("Changes - Build environment and NextSnapshot are both empty");
	}

	/**
	 * The target URL is preferred over DeployedSnapshot; nextSnapshot only triggers a warning on
	 * this path.
	 */
	private ChangesResult generateChangeReportFromSchemaModel(Configuration config, CheckConfigurationExtension checkConfig) {

		if (StringUtils.hasText(checkConfig.getNextSnapshot())) {
			LOG.warn("Changes - Configured parameter 'nextSnapshot' will be ignored when source is 'schemaModel'");
		}

		if (StringUtils.hasText(config.getUrl())) {

			LOG.info("Changes - Calculating changes using SchemaModel & target environment");

			return compareTargetCurrentWithSchemaModelLatest(config);
		} else if (StringUtils.hasText(checkConfig.getDeployedSnapshot())) {

			LOG.info("Changes - Calculating changes using SchemaModel & DeployedSnapshot");

			return compareSnapshotCurrentWithSchemaModelLatest(config, checkConfig);
		}
		throw new FlywayException("Changes - Target environment and DeployedSnapshot are both empty");
	}

	/**
	 * The current side is a temporary snapshot of the build environment holding only the applied
	 * migrations. The latest side is the build environment migrated to LATEST.
	 */
	private ChangesResult compareBuildCurrentWithBuildLatest(Configuration config, CheckConfigurationExtension checkConfig) {
		Path appliedMigrationsSnapshot = getAppliedMigrationsSnapshot(config, checkConfig);
		List<String> snapshotSchemas = getBuildSchemas(config, checkConfig);
		SnapshotCheckComparisonSource source = new SnapshotCheckComparisonSource(appliedMigrationsSnapshot.toString(), snapshotSchemas);
		MigrationsCheckComparisonSource target = new MigrationsCheckComparisonSource(MigrationVersion.LATEST);
		return calculateChanges(config, source, target);
	}

	private ChangesResult compareSnapshotCurrentWithSnapshotLatest(Configuration config, CheckConfigurationExtension checkConfig) {
		// Both snapshots share one schema list, which is null when neither side has any schemas.
		Collection<String> snapshotSchemas = getSnapshotComparisonSchemas(config, checkConfig);
		SnapshotCheckComparisonSource source = new SnapshotCheckComparisonSource(checkConfig.getDeployedSnapshot(), snapshotSchemas);
		SnapshotCheckComparisonSource target = new SnapshotCheckComparisonSource(checkConfig.getNextSnapshot(), snapshotSchemas);
		return calculateChanges(config, source, target);
	}

	private ChangesResult compareLiveCurrentWithSnapshotLatest(Configuration config, CheckConfigurationExtension checkConfig) {
		List<String> snapshotSchemas = getNextSnapshotSchemas(config, checkConfig);
		DatabaseCheckComparisonSource source = new DatabaseCheckComparisonSource();
		SnapshotCheckComparisonSource target = new SnapshotCheckComparisonSource(checkConfig.getNextSnapshot(), snapshotSchemas);
		return calculateChanges(config, source, target);
	}

	private ChangesResult compareTargetCurrentWithSchemaModelLatest(Configuration config) {
		// A null schema array stays null here, whereas the snapshot paths pass empty lists.
		List<String> schemaModelSchemas = config.getSchemas()!=null?Arrays.asList(config.getSchemas()):null;
		DatabaseCheckComparisonSource source = new DatabaseCheckComparisonSource();
		SchemaModelCheckComparisonSource target = new SchemaModelCheckComparisonSource(schemaModelSchemas);
		return calculateChanges(config, source, target);
	}

	private ChangesResult compareSnapshotCurrentWithSchemaModelLatest(Configuration config, CheckConfigurationExtension checkConfig) {
		List<String> snapshotSchemas = getDeployedSnapshotSchemas(config, checkConfig);
		SnapshotCheckComparisonSource source = new SnapshotCheckComparisonSource(checkConfig.getDeployedSnapshot(), snapshotSchemas);
		// The schema model side reuses the deployed snapshot's schema list, so both sides cover
		// the same schemas.
		SchemaModelCheckComparisonSource target = new SchemaModelCheckComparisonSource(snapshotSchemas);
		return calculateChanges(config, source, target);
	}

	private DriftResult driftBetweenSnapshotAndLive(Configuration config, CheckConfigurationExtension checkConfig) {
		List<String> snapshotSchemas = getDeployedSnapshotSchemas(config, checkConfig);
		SnapshotCheckComparisonSource source = new SnapshotCheckComparisonSource(checkConfig.getDeployedSnapshot(), snapshotSchemas);
		DatabaseCheckComparisonSource target = new DatabaseCheckComparisonSource();
		return calculateDrift(config, source, target);
	}

	private DriftResult driftBetweenBuildAndLive(Configuration config) {
		// The source cherry-picks exactly the migrations returned by
		// MigrationUtils.getAppliedMigrations into the build environment, and that result is
		// compared with the live target.
		MigrationsCheckComparisonSource source = new MigrationsCheckComparisonSource(Arrays.asList(MigrationUtils.getAppliedMigrations(config)));
		DatabaseCheckComparisonSource target = new DatabaseCheckComparisonSource();
		return calculateDrift(config, source, target);
	}

	/**
	 * Each side writes its settings into shared plugin configuration that runDiff then reads, so
	 * both configure calls must come before runDiff.
	 */
	private ChangesResult calculateChanges(Configuration config, CheckComparisonSource source, CheckComparisonSource target) {

		source.configureDiffSource(config);
		target.configureDiffTarget(config);
		Collection<Difference> differences = runDiff(config);
		// The name comes from a separate connection opened after the diff and only labels the
		// report.
		String databaseName = getDatabaseName(config);
		return CompareResultConverter.getCompareResult(differences, databaseName);
	}

	private DriftResult calculateDrift(Configuration config, CheckComparisonSource source, CheckComparisonSource target) {
		// Drift reuses the change computation and wraps the same converted result.
		return new DriftResult(calculateChanges(config, source, target));
	}

	private Collection<Difference> runDiff(Configuration config) {

		// The filter-file override is applied just before every diff, so it covers all report
		// paths.
		configureFilterFile(config);

		DiffConfigurationExtension diffConfig = config.getPluginRegister().getPlugin(DiffConfigurationExtension.class);
		// These flags stay set on the diff extension after the call returns.
		diffConfig.setIncludeDefinitions(true);
		diffConfig.setCommunityEditionAllowed(true);

		OperationResult result = CommandExtensionUtils.runCommandExtension(config, "diff", List.of("-q"));

		// Any result that is not a DiffCommandResult, including null, yields an empty list, which
		// means a report with no differences.
		return result instanceof DiffCommandResult diffResult ? diffResult.differences() : List.of();
	}

	/**
	 * Runs the "snapshot" command against the build environment with the applied migrations
	 * cherry-picked, and returns the file it wrote so the diff can read it as a snapshot source.
	 */
	private static Path getAppliedMigrationsSnapshot(Configuration config, CheckConfigurationExtension checkConfig) {
		List<String> appliedMigrations;
		// A null or empty appliedMigrations setting falls back to the list from
		// MigrationUtils.getAppliedMigrations.
		if (checkConfig.getAppliedMigrations()==null || checkConfig.getAppliedMigrations().length==0) {
			appliedMigrations = Arrays.asList(MigrationUtils.getAppliedMigrations(config));
		} else {
			appliedMigrations = Arrays.asList(checkConfig.getAppliedMigrations());
		}
		MigrationsCheckComparisonSource source = new MigrationsCheckComparisonSource(appliedMigrations);
		source.configureSnapshotSource(config);
		SnapshotConfigurationExtension snapshotConfig = config.getPluginRegister().getPlugin(SnapshotConfigurationExtension.class);
		Path appliedMigrationsSnapshot = createTemporaryFile();
		// The snapshot filename must be set before the command runs, because the command writes
		// its output there.
		snapshotConfig.setFilename(appliedMigrationsSnapshot.toString());
		CommandExtensionUtils.runCommandExtension(config, "snapshot", List.of());
		return appliedMigrationsSnapshot;
	}

	private static String getDatabaseName(Configuration config) {
		// A Flyway instance is loaded only to reach its data source; try-with-resources closes the
		// connection.
		Flyway flyway = Flyway.configure().configuration(config).load();
		try (Connection conn = flyway.getConfiguration().getDataSource().getConnection()) {
			String catalog = conn.getCatalog();
			// The catalog is preferred; when the driver reports no catalog, the redacted JDBC URL
			// is used instead.
			return catalog != null ? catalog : DatabaseTypeRegister.redactJdbcUrl(conn.getMetaData().getURL());
		}
		catch (Exception e) {
			return "Unable to retrieve database name";
		}
	}

	private static void configureFilterFile(Configuration config) {
		CheckConfigurationExtension checkConfig = config.getPluginRegister().getPlugin(CheckConfigurationExtension.class);
		String filterFile = checkConfig.getFilterFile();
		// A null or blank check filter file leaves the compare settings untouched.
		if (filterFile != null && !filterFile.isBlank()) {
			RedgateCompareConfigurationExtension compareConfig = config.getPluginRegister().getPlugin(RedgateCompareConfigurationExtension.class);
			// The Oracle and SQL Server option models are created when missing, so the filter file
			// can be set on each of them as well as at the top level.
			if (compareConfig.getOracle() == null) {
				compareConfig.setOracle(new OracleOptionsModel());
			}
			if (compareConfig.getSqlserver() == null) {
				compareConfig.setSqlserver(new SqlServerOptionsModel());
			}
			compareConfig.setFilterFile(filterFile);
			compareConfig.getSqlserver().setFilterFile(filterFile);
			compareConfig.getOracle().setFilterFile(filterFile);
			LOG.info("Filter file overridden by check configuration to: " + filterFile);
		}
	}

	private static Path createTemporaryFile() {
		try {
			Path outFile = Files.createTempFile("flyway-check", ".model");
			// The file is deleted when the JVM exits, so the path stays valid for the diff that
			// runs later in the same process.
			outFile.toFile().deleteOnExit();
			return outFile;
		} catch (IOException e) {
			// An IOException becomes a FlywayException carrying COMPARISON_FILESYSTEM_ERROR.
			throw new FlywayException(e.getMessage(), e, CompareErrorCode.COMPARISON_FILESYSTEM_ERROR);
		}
	}

	/**
	 * Examples: deployed [a,b] and next [a,b] give [a,b]; deployed [a] and next [b] throw;
	 * deployed empty and next [c] give [c]; both empty give null. Because both getters fall back
	 * to the Flyway schemas, Flyway schemas [s] alone give [s] on both sides.
	 */
	private static Collection<String> getSnapshotComparisonSchemas(Configuration config, CheckConfigurationExtension checkConfig) {
		List<String> deployedSnapshotSchemas = getDeployedSnapshotSchemas(config, checkConfig);
		List<String> nextSnapshotSchemas = getNextSnapshotSchemas(config, checkConfig);

		if (!deployedSnapshotSchemas.isEmpty()) {
			// List equality depends on order, so [a,b] against [b,a] also throws.
			if (!deployedSnapshotSchemas.equals(nextSnapshotSchemas)) {
				throw new FlywayException("Comparing two snapshots with different schemas is not currently supported." +
						"Provide a target environment for one of the change report sources if schema mapping is required." +
						"Deployed schemas: " + String.join(",", deployedSnapshotSchemas) +
						", Next schemas: " + String.join(",", nextSnapshotSchemas), CoreErrorCode.CONFIGURATION);
			}
			return deployedSnapshotSchemas;
		} else if (!nextSnapshotSchemas.isEmpty()) {
			return nextSnapshotSchemas;
		} else {
			return null;
		}
	}

	/**
	 * The precedence is deployedSnapshotSchemas, then the Flyway schemas, then an empty list; the
	 * result is never null.
	 */
	private static List<String> getDeployedSnapshotSchemas(Configuration config, CheckConfigurationExtension checkConfig) {
		if (checkConfig.getDeployedSnapshotSchemas() != null && checkConfig.getDeployedSnapshotSchemas().length > 0) {
			return Arrays.asList(checkConfig.getDeployedSnapshotSchemas());
		} else if (config.getSchemas()!=null && config.getSchemas().length > 0) {
			return Arrays.asList(config.getSchemas());
		} else {
			return List.of();
		}
	}

	/**
	 * Falls back to the build schemas when no next-snapshot schemas are set or the list is empty.
	 */
	private static List<String> getNextSnapshotSchemas(Configuration config, CheckConfigurationExtension checkConfig) {
		if (checkConfig.getNextSnapshotSchemas() != null && checkConfig.getNextSnapshotSchemas().length > 0) {
			return Arrays.asList(checkConfig.getNextSnapshotSchemas());
		} else {
			return getBuildSchemas(config, checkConfig);
		}
	}

	/**
	 * The build environment's own schemas from the modern configuration are used only when that
	 * environment exists and lists at least one schema. Otherwise the Flyway schemas are used, or
	 * an empty list.
	 */
	private static List<String> getBuildSchemas(Configuration config, CheckConfigurationExtension checkConfig) {
		if (checkConfig.getBuildEnvironment() != null) {
			EnvironmentModel environment = config.getModernConfig().getEnvironments().get(checkConfig.getBuildEnvironment());
			if (environment != null && environment.getSchemas() != null && !environment.getSchemas().isEmpty()) {
				return environment.getSchemas();
			}
		}
		if (config.getSchemas()!=null && config.getSchemas().length > 0) {
			return Arrays.asList(config.getSchemas());
		} else {
			return List.of();
		}

	}
}

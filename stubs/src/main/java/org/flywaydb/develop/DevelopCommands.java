// Stand-in for the develop module's diff and snapshot commands. A side is an environment name,
// "snapshot:<file>", "migrations" (the build environment cleaned and migrated) or "schemaModel".
package org.flywaydb.develop;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.CustomLog;

import org.flywaydb.cherrypick.CherryPickConfigurationExtension;
import org.flywaydb.comparison.core.SchemaModel;
import org.flywaydb.comparison.core.config.RedgateCompareConfigurationExtension;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.internal.configuration.ConfigUtils;
import org.flywaydb.core.internal.configuration.models.EnvironmentModel;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerMode;
import org.flywaydb.develop.diff.DiffCommandResult;
import org.flywaydb.develop.diff.DiffConfigurationExtension;
import org.flywaydb.develop.snapshot.SnapshotConfigurationExtension;

@CustomLog
public class DevelopCommands {
    public static OperationResult run(Configuration config, String command) {
        if (command.equals("diff")) {
            DiffConfigurationExtension diff = config.getPluginRegister().getPlugin(DiffConfigurationExtension.class);
            SchemaModel source = model(config, diff.getSource(), diff.getBuildEnvironment(), diff.getBuildVersion(), diff.getBuildCherryPick(), diff.getSnapshotSchemas());
            SchemaModel target = model(config, diff.getTarget(), diff.getBuildEnvironment(), diff.getBuildVersion(), diff.getBuildCherryPick(), diff.getSnapshotSchemas());
            String filterFile = config.getPluginRegister().getPlugin(RedgateCompareConfigurationExtension.class).getFilterFile();
            return new DiffCommandResult(SchemaModel.compare(source, target, SchemaModel.readFilter(ConfigUtils.getFilenameWithWorkingDirectory(filterFile, config))));
        } else if (command.equals("snapshot")) {
            SnapshotConfigurationExtension snapshot = config.getPluginRegister().getPlugin(SnapshotConfigurationExtension.class);
            SchemaModel model = model(config, snapshot.getSource(), snapshot.getBuildEnvironment(), snapshot.getBuildVersion(), snapshot.getBuildCherryPick(), null);
            try {
                Files.writeString(Path.of(snapshot.getFilename()), model.toJson());
            } catch (IOException e) {
                throw new FlywayException("Unable to write snapshot to " + snapshot.getFilename() + ": " + e.getMessage(), e);
            }
            return null;
        }
        throw new FlywayException("No develop command named " + command);
    }

    private static SchemaModel model(Configuration config, String side, String buildEnvironment, String buildVersion,
                                     List<String> cherryPick, Collection<String> snapshotSchemas) {
        if (side == null) {
            throw new FlywayException("No source or target given to compare");
        } else if (side.startsWith("snapshot:")) {
            return SchemaModel.fromSnapshot(Path.of(ConfigUtils.getFilenameWithWorkingDirectory(side.substring("snapshot:".length()), config)), snapshotSchemas);
        } else if (side.equals("schemaModel")) {
            return schemaModel(config);
        } else if (side.equals("migrations")) {
            migrateBuildEnvironment(config, buildEnvironment, buildVersion, cherryPick);
            side = buildEnvironment;
        }
        ResolvedEnvironment environment = config.getResolvedEnvironment(side, ProvisionerMode.Skip, null);
        if (environment == null || environment.getUrl() == null) {
            throw new FlywayException("Environment '" + side + "' not found or has no URL");
        }
        return SchemaModel.fromDatabase(environment.getUrl(), environment.getUser(), environment.getPassword(), environment.getSchemas());
    }

    /**
     * Cleans the build environment (its "clean" provisioner allows that), then migrates it to the build
     * version, or applies only the cherry-picked migrations.
     */
    private static void migrateBuildEnvironment(Configuration config, String buildEnvironment, String buildVersion, List<String> cherryPick) {
        EnvironmentModel environment = config.getModernConfig().getEnvironments().get(buildEnvironment);
        boolean cleanProvisioner = environment != null && "clean".equals(environment.getProvisioner());
        Flyway flyway = Flyway.configure().configuration(config).environment(buildEnvironment)
                .cleanDisabled(!cleanProvisioner && config.isCleanDisabled())
                .validateOnMigrate(cherryPick == null).load();
        flyway.clean();
        ClassicConfiguration flywayConfig = (ClassicConfiguration) flyway.getConfiguration();
        flywayConfig.getPluginRegister().getPlugin(CherryPickConfigurationExtension.class).setCherryPick(cherryPick);
        if (cherryPick == null) {
            flywayConfig.getModernConfig().getFlyway().setTarget(buildVersion);
        }
        if (cherryPick == null || !cherryPick.isEmpty()) {
            flyway.migrate();
        }
    }

    /**
     * The schema-model folder's scripts, run in name order on a fresh in-memory database.
     */
    private static SchemaModel schemaModel(Configuration config) {
        DevelopConfigurationExtension develop = config.getPluginRegister().getPlugin(DevelopConfigurationExtension.class);
        Path folder = Path.of(ConfigUtils.getFilenameWithWorkingDirectory(develop.getSchemaModelLocation(), config));
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:schemamodel-" + UUID.randomUUID());
             Statement statement = connection.createStatement();
             Stream<Path> files = Files.walk(folder)) {
            List<String> schemas = develop.getSchemaModelSchemas();
            for (String schema : schemas == null ? List.<String>of() : schemas) {
                statement.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
            }
            for (Path file : files.filter(f -> f.toString().endsWith(".sql")).sorted().toList()) {
                for (String sql : Flyway.splitStatements(Files.readString(file))) {
                    statement.execute(sql);
                }
            }
            return SchemaModel.fromConnection(connection, "h2", schemas);
        } catch (IOException | SQLException e) {
            throw new FlywayException("Unable to build the schema model from " + folder + ": " + e.getMessage(), e);
        }
    }
}

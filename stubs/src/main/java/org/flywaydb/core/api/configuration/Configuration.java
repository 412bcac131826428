// Stand-in for the host's configuration as the program reads it.
package org.flywaydb.core.api.configuration;

import java.io.OutputStream;
import javax.sql.DataSource;

import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.pattern.ValidatePattern;
import org.flywaydb.core.internal.configuration.models.ConfigurationModel;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerMode;
import org.flywaydb.core.internal.database.DatabaseType;
import org.flywaydb.core.internal.plugin.PluginRegister;

public interface Configuration {
    PluginRegister getPluginRegister();

    ConfigurationModel getModernConfig();

    String getCurrentEnvironmentName();

    /**
     * The named environment, or null where there is none of that name.
     */
    ResolvedEnvironment getResolvedEnvironment(String environmentName, ProvisionerMode provisionerMode, Object progress);

    String getUrl();

    String getUser();

    String getPassword();

    String[] getSchemas();

    DataSource getDataSource();

    DatabaseType getDatabaseType();

    String[] getLocations();

    String getTable();

    MigrationVersion getBaselineVersion();

    MigrationVersion getTarget();

    ValidatePattern[] getIgnoreMigrationPatterns();

    boolean isCleanDisabled();

    boolean isValidateOnMigrate();

    OutputStream getDryRunOutput();

    String getReportFilename();

    String getWorkingDirectory();
}

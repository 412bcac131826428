// Stand-in for the host's executor: runs a command with a connection's schema history.
package org.flywaydb.core;

import java.sql.Connection;
import java.sql.SQLException;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.schemahistory.SchemaHistory;

/**
 * Each call opens a connection and passes the command only a schema history, with null for the
 * rest; Flyway also builds the resolver, database and callbacks.
 */
public class FlywayExecutor {
    public interface Command<T> {
        T execute(Object migrationResolver, SchemaHistory schemaHistory, Object database, Object defaultSchema,
                  Object[] schemas, Object callbackExecutor, Object statementInterceptor);
    }

    private final Configuration configuration;

    public FlywayExecutor(Configuration configuration) {
        this.configuration = configuration;
    }

    public <T> T execute(Command<T> command, boolean scannerRequired, FlywayTelemetryManager flywayTelemetryManager) {
        try (Connection connection = configuration.getDataSource().getConnection()) {
            return command.execute(null, new SchemaHistory(connection, configuration), null, null, null, null, null);
        } catch (SQLException e) {
            throw new FlywayException("Unable to connect to the database: " + e.getMessage(), e);
        }
    }
}

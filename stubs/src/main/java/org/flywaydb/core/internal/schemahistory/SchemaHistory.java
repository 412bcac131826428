// Stand-in for the host's schema history table, in the first configured schema.
package org.flywaydb.core.internal.schemahistory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.configuration.Configuration;

public class SchemaHistory {
    public record AppliedMigration(int rank, MigrationVersion version, String description, String type,
                                   String script, Integer checksum, boolean success) {
    }

    private final Connection connection;
    private final String schema;
    private final String table;

    public SchemaHistory(Connection connection, Configuration configuration) {
        this.connection = connection;
        this.schema = configuration.getSchemas().length > 0 ? configuration.getSchemas()[0] : null;
        this.table = configuration.getTable();
    }

    private String name() {
        return (schema == null ? "" : schema + ".") + "\"" + table + "\"";
    }

    /**
     * The schema and name of each table (or each view) that the connection's metadata lists.
     */
    public static List<String[]> listTables(Connection connection, boolean views) throws SQLException {
        List<String[]> tables = new ArrayList<>();
        try (ResultSet rows = connection.getMetaData().getTables(null, null, "%", null)) {
            while (rows.next()) {
                String type = rows.getString("TABLE_TYPE");
                if (views ? type.equals("VIEW") : type.equals("TABLE") || type.equals("BASE TABLE")) {
                    tables.add(new String[]{rows.getString("TABLE_SCHEM"), rows.getString("TABLE_NAME")});
                }
            }
        }
        return tables;
    }

    public boolean exists() {
        try {
            return listTables(connection, false).stream().anyMatch(t -> t[1].equalsIgnoreCase(table)
                    && (schema == null || schema.equalsIgnoreCase(t[0])));
        } catch (SQLException e) {
            throw new FlywayException("Unable to check for the schema history table: " + e.getMessage(), e);
        }
    }

    public List<AppliedMigration> applied() {
        List<AppliedMigration> applied = new ArrayList<>();
        if (!exists()) {
            return applied;
        }
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT installed_rank, version, description, type, script, checksum, success FROM "
                                                             + name() + " ORDER BY installed_rank")) {
            while (rows.next()) {
                String version = rows.getString(2);
                int checksum = rows.getInt(6);
                applied.add(new AppliedMigration(rows.getInt(1), version == null ? null : MigrationVersion.fromVersion(version),
                                                 rows.getString(3), rows.getString(4), rows.getString(5),
                                                 rows.wasNull() ? null : checksum, rows.getBoolean(7)));
            }
            return applied;
        } catch (SQLException e) {
            throw new FlywayException("Unable to read the schema history table " + name() + ": " + e.getMessage(), e);
        }
    }

    public void create() {
        if (exists()) {
            return;
        }
        try (Statement statement = connection.createStatement()) {
            if (schema != null) {
                statement.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
            }
            // The table made here has no installed_by or execution_time column, unlike Flyway's
            // schema history table, which records who applied each migration and how long it took.
            statement.execute("CREATE TABLE " + name() + " (installed_rank INT NOT NULL PRIMARY KEY, version VARCHAR(50), "
                                      + "description VARCHAR(200) NOT NULL, type VARCHAR(20) NOT NULL, script VARCHAR(1000) NOT NULL, "
                                      + "checksum INT, installed_on TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL, success BOOLEAN NOT NULL)");
            statement.execute("CREATE INDEX \"" + table + "_s_idx\" ON " + name() + " (success)");
        } catch (SQLException e) {
            throw new FlywayException("Unable to create the schema history table " + name() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Each row is written without the applying user or the run time, which Flyway records with
     * every migration.
     */
    public void add(MigrationVersion version, String description, String type, String script, int checksum, boolean success) {
        try (Statement statement = connection.createStatement();
             ResultSet maxRank = statement.executeQuery("SELECT MAX(installed_rank) FROM " + name());
             PreparedStatement insert = connection.prepareStatement("INSERT INTO " + name()
                + " (installed_rank, version, description, type, script, checksum, success) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            insert.setInt(1, (maxRank.next() ? maxRank.getInt(1) : 0) + 1);
            insert.setString(2, version == null ? null : version.getVersion());
            insert.setString(3, description);
            insert.setString(4, type);
            insert.setString(5, script);
            insert.setInt(6, checksum);
            insert.setBoolean(7, success);
            insert.executeUpdate();
        } catch (SQLException e) {
            throw new FlywayException("Unable to record migration " + script + ": " + e.getMessage(), e);
        }
    }
}

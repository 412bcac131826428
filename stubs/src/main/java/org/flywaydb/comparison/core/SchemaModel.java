// Stand-in for the comparison core's engine: a model of a database (tables with their columns, views) read
// through JDBC metadata or from a snapshot file, and the differences between two models.
package org.flywaydb.comparison.core;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.comparison.core.models.DifferenceObject;
import org.flywaydb.comparison.core.models.DifferenceType;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.internal.database.DatabaseTypeRegister;
import org.flywaydb.core.internal.schemahistory.SchemaHistory;
import org.flywaydb.core.internal.util.JsonUtils;
import org.flywaydb.core.internal.util.StringUtils;

public record SchemaModel(@JsonProperty("database-engine") String engine, List<DbObject> objects) {
    private static final List<String> ENGINES = List.of("h2", "sqlite", "postgresql", "mysql", "sqlserver", "oracle");

    public record DbObject(String objectType, String schema, String name, String definition) {
        String key() {
            return (objectType + "|" + Objects.toString(schema, "") + "|" + name).toLowerCase(Locale.ROOT);
        }
    }

    public static String engineOfUrl(String url) {
        var type = DatabaseTypeRegister.getDatabaseTypeForUrl(url);
        return type == null ? null : type.getName().toLowerCase(Locale.ROOT);
    }

    /**
     * The engines whose JDBC driver is on the class path.
     */
    public static List<String> supportedEngines() {
        return ENGINES.stream().filter(SchemaModel::isSupported).toList();
    }

    public static boolean isSupported(String engine) {
        try {
            return DriverManager.getDriver("jdbc:" + engine + ":") != null;
        } catch (SQLException e) {
            return false;
        }
    }

    public static SchemaModel fromDatabase(String url, String user, String password, Collection<String> schemas) {
        try (Connection connection = DriverManager.getConnection(url, user, password)) {
            return fromConnection(connection, engineOfUrl(url), schemas);
        } catch (SQLException e) {
            throw new FlywayException("Unable to read the database " + DatabaseTypeRegister.redactJdbcUrl(url) + ": " + e.getMessage(), e);
        }
    }

    /**
     * The tables and views of the given schemas, else of the connection's own schema.
     */
    public static SchemaModel fromConnection(Connection connection, String engine, Collection<String> schemas) throws SQLException {
        String defaultSchema = connection.getSchema();
        List<DbObject> objects = new ArrayList<>();
        for (boolean views : new boolean[]{false, true}) {
            for (String[] table : SchemaHistory.listTables(connection, views)) {
                boolean inScope = schemas != null && !schemas.isEmpty()
                        ? schemas.stream().anyMatch(s -> s.equalsIgnoreCase(table[0]))
                        : defaultSchema == null || defaultSchema.equalsIgnoreCase(table[0]);
                if (inScope && !table[1].toLowerCase(Locale.ROOT).startsWith("sqlite_")) {
                    objects.add(new DbObject(views ? "VIEW" : "TABLE", table[0], table[1], views
                            ? viewDefinition(connection, table[0], table[1])
                            : tableDefinition(connection.getMetaData(), table[0], table[1])));
                }
            }
        }
        return new SchemaModel(engine, objects);
    }

    private static String escape(DatabaseMetaData metaData, String name) throws SQLException {
        return name == null ? null : name.replace("_", metaData.getSearchStringEscape() + "_");
    }

    private static String qualified(String schema, String name) {
        return (schema == null ? "" : schema + ".") + name;
    }

    private static String tableDefinition(DatabaseMetaData metaData, String schema, String name) throws SQLException {
        List<String> lines = new ArrayList<>();
        try (ResultSet columns = metaData.getColumns(null, escape(metaData, schema), escape(metaData, name), "%")) {
            while (columns.next()) {
                String type = columns.getString("TYPE_NAME");
                String defaultValue = columns.getString("COLUMN_DEF");
                lines.add("    " + columns.getString("COLUMN_NAME") + " " + type
                                  + (type.matches("(?i).*(CHAR|DECIMAL|NUMERIC).*") && !type.contains("(") ? "(" + columns.getInt("COLUMN_SIZE") + ")" : "")
                                  + (columns.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls ? " NOT NULL" : "")
                                  + (defaultValue != null ? " DEFAULT " + defaultValue : ""));
            }
        }
        Map<Integer, String> keyColumns = new TreeMap<>();
        try (ResultSet keys = metaData.getPrimaryKeys(null, schema, name)) {
            while (keys.next()) {
                keyColumns.put(keys.getInt("KEY_SEQ"), keys.getString("COLUMN_NAME"));
            }
        }
        if (!keyColumns.isEmpty()) {
            lines.add("    PRIMARY KEY (" + String.join(", ", keyColumns.values()) + ")");
        }
        return "CREATE TABLE " + qualified(schema, name) + " (\n" + String.join(",\n", lines) + "\n)";
    }

    private static String viewDefinition(Connection connection, String schema, String name) {
        String[] queries = {"SELECT VIEW_DEFINITION FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?",
                            "SELECT sql FROM sqlite_master WHERE type = ? AND name = ?"};
        for (String query : queries) {
            try (PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setString(1, query.contains("sqlite") ? "view" : schema);
                statement.setString(2, name);
                try (ResultSet rows = statement.executeQuery()) {
                    if (rows.next()) {
                        String definition = rows.getString(1).trim();
                        return definition.toUpperCase(Locale.ROOT).startsWith("CREATE") ? definition
                                : "CREATE VIEW " + qualified(schema, name) + " AS\n" + definition;
                    }
                }
            } catch (SQLException ignored) {
                // Not this engine's catalogue; the next one is tried.
            }
        }
        return "CREATE VIEW " + qualified(schema, name);
    }

    /**
     * A snapshot file, limited to the given schemas where any are given.
     */
    public static SchemaModel fromSnapshot(Path path, Collection<String> schemas) {
        try {
            SchemaModel model = JsonUtils.parseJson(Files.readString(path), SchemaModel.class);
            List<DbObject> objects = model.objects() == null ? List.of() : model.objects().stream()
                    .filter(o -> schemas == null || schemas.isEmpty() || schemas.stream().anyMatch(s -> s.equalsIgnoreCase(o.schema())))
                    .toList();
            return new SchemaModel(model.engine(), objects);
        } catch (IOException e) {
            throw new FlywayException("Unable to read snapshot " + path + ": " + e.getMessage(), e, CompareErrorCode.COMPARISON_FILESYSTEM_ERROR);
        }
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }

    /**
     * The names a filter file leaves out: one object name (or schema.name) a line, # starting a comment.
     */
    public static Set<String> readFilter(String filterFile) {
        if (!StringUtils.hasText(filterFile)) {
            return Set.of();
        }
        try {
            return Files.readAllLines(Path.of(filterFile)).stream().map(String::trim)
                    .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                    .map(line -> line.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        } catch (IOException e) {
            throw new FlywayException("Unable to read filter file " + filterFile + ": " + e.getMessage(), e, CompareErrorCode.COMPARISON_FILESYSTEM_ERROR);
        }
    }

    /**
     * ADD for an object only in the source, DELETE for one only in the target, EDIT where the definitions differ.
     */
    public static List<Difference> compare(SchemaModel source, SchemaModel target, Set<String> filter) {
        Map<String, DbObject> sourceObjects = byKey(source, filter);
        Map<String, DbObject> targetObjects = byKey(target, filter);
        List<Difference> differences = new ArrayList<>();
        sourceObjects.forEach((key, from) -> {
            DbObject to = targetObjects.get(key);
            if (to == null) {
                differences.add(new Difference(DifferenceType.ADD, from.objectType(), side(from), null));
            } else if (!from.definition().equals(to.definition())) {
                differences.add(new Difference(DifferenceType.EDIT, from.objectType(), side(from), side(to)));
            }
        });
        targetObjects.forEach((key, to) -> {
            if (!sourceObjects.containsKey(key)) {
                differences.add(new Difference(DifferenceType.DELETE, to.objectType(), null, side(to)));
            }
        });
        return differences;
    }

    private static Map<String, DbObject> byKey(SchemaModel model, Set<String> filter) {
        Map<String, DbObject> objects = new LinkedHashMap<>();
        model.objects().stream()
                .filter(o -> !filter.contains(o.name().toLowerCase(Locale.ROOT)) && !filter.contains(qualified(o.schema(), o.name()).toLowerCase(Locale.ROOT)))
                .forEach(o -> objects.put(o.key(), o));
        return objects;
    }

    private static DifferenceObject side(DbObject object) {
        return new DifferenceObject(object.name(), object.schema(), object.definition());
    }
}

// Stand-in for the host's migrations on plain JDBC: filesystem locations, V<version>__<description>.sql and
// R__<description>.sql files, and a schema history table.
package org.flywaydb.core;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import lombok.AllArgsConstructor;
import lombok.CustomLog;
import lombok.Getter;

import org.flywaydb.cherrypick.CherryPickConfigurationExtension;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.CoreMigrationType;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationInfoService;
import org.flywaydb.core.api.MigrationState;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.flywaydb.core.extensibility.MigrationType;
import org.flywaydb.core.internal.configuration.ConfigUtils;
import org.flywaydb.core.internal.database.DatabaseTypeRegister;
import org.flywaydb.core.internal.schemahistory.SchemaHistory;
import org.flywaydb.core.internal.schemahistory.SchemaHistory.AppliedMigration;

@CustomLog
public class Flyway {
    /**
     * File names use a fixed V or R prefix, a __ separator and a .sql suffix; the public Flyway
     * takes these from its settings (sqlMigrationPrefix, sqlMigrationSeparator,
     * sqlMigrationSuffixes).
     */
    private static final Pattern VERSIONED = Pattern.compile("V(.+?)__(.+)\\.sql");
    private static final Pattern REPEATABLE = Pattern.compile("R__(.+)\\.sql");

    private final Configuration configuration;

    public Flyway(Configuration configuration) {
        this.configuration = configuration;
    }

    public static FluentConfiguration configure() {
        return new FluentConfiguration();
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    private record Resolved(MigrationVersion version, String description, Path file, String sql, int checksum) {
    }

    @Getter
    @AllArgsConstructor
    private static class Info implements MigrationInfo {
        private final MigrationVersion version;
        private final String description;
        private final MigrationType type;
        private final MigrationState state;
        private final String physicalLocation;
        private final Resolved resolved;
        private final AppliedMigration applied;

        boolean isPending() {
            return state == MigrationState.PENDING || state == MigrationState.OUTDATED;
        }

        String name() {
            return version != null ? "version " + version : "repeatable migration " + description;
        }
    }

    public MigrationInfoService info() {
        List<Info> infos = infos();
        return new MigrationInfoService() {
            public MigrationInfo[] all() {
                return infos.toArray(MigrationInfo[]::new);
            }

            public MigrationInfo[] pending() {
                return infos.stream().filter(Info::isPending).toArray(MigrationInfo[]::new);
            }

            public MigrationInfo[] applied() {
                return infos.stream().filter(i -> i.applied != null).toArray(MigrationInfo[]::new);
            }
        };
    }

    public void validate() {
        validate(infos(), false);
    }

    /**
     * Applies the pending migrations up to the target, or only the cherry-picked ones; with a dry-run
     * output their SQL is written there instead, and nothing is run.
     */
    public int migrate() {
        List<Info> infos = infos();
        if (configuration.isValidateOnMigrate()) {
            validate(infos, true);
        }
        List<Resolved> migrations = migrationsToApply(infos);
        OutputStream dryRunOutput = configuration.getDryRunOutput();
        try {
            if (dryRunOutput != null) {
                // A dry run writes only each migration's SQL and creates no history table, whereas
                // the public Flyway's dry-run script also holds the schema history changes.
                for (Resolved migration : migrations) {
                    dryRunOutput.write(("-- " + migration.file().getFileName() + "\n" + migration.sql().trim() + "\n\n").getBytes(StandardCharsets.UTF_8));
                }
                dryRunOutput.flush();
                return migrations.size();
            }
        } catch (IOException e) {
            throw new FlywayException("Unable to write the dry run output: " + e.getMessage(), e);
        }
        try (Connection connection = connect()) {
            SchemaHistory schemaHistory = new SchemaHistory(connection, configuration);
            schemaHistory.create();
            for (Resolved migration : migrations) {
                LOG.info("Migrating " + (migration.version() == null ? "repeatable migration" : "to version " + migration.version()) + " - " + migration.description());
                // Statements run one by one with no transaction around the migration, and a
                // failure leaves no history row; the public Flyway runs each migration in a
                // transaction where the database allows and rolls it back on failure.
                try (Statement statement = connection.createStatement()) {
                    // The SQL runs as read, with no placeholder replacement, unlike the public
                    // Flyway, which replaces ${...} placeholders by default.
                    for (String sql : splitStatements(migration.sql())) {
                        statement.execute(sql);
                    }
                } catch (SQLException e) {
                    throw new FlywayException("Migration " + migration.file().getFileName() + " failed: " + e.getMessage(), e);
                }
                schemaHistory.add(migration.version(), migration.description(), CoreMigrationType.SQL.name(),
                                  migration.file().getFileName().toString(), migration.checksum(), true);
            }
            LOG.info("Successfully applied " + migrations.size() + " migration(s)");
            return migrations.size();
        } catch (SQLException e) {
            throw new FlywayException(e.getMessage(), e);
        }
    }

    /**
     * Drops the tables and views of the configured schemas (else of the connection's schema).
     */
    public void clean() {
        if (configuration.isCleanDisabled()) {
            throw new FlywayException("Unable to execute clean as it has been disabled with the 'flyway.cleanDisabled' property.", CoreErrorCode.CONFIGURATION);
        }
        try (Connection connection = connect()) {
            List<String> schemas = configuration.getSchemas().length > 0 ? Arrays.asList(configuration.getSchemas()) : Arrays.asList(connection.getSchema());
            // Only tables and views are dropped, whereas the public Flyway's clean also removes a
            // schema's other objects, such as sequences, functions and types.
            for (boolean views : new boolean[]{true, false}) {
                for (String[] table : SchemaHistory.listTables(connection, views)) {
                    if (schemas.stream().anyMatch(s -> s == null || s.equalsIgnoreCase(table[0]))) {
                        String name = (table[0] == null ? "" : "\"" + table[0] + "\".") + "\"" + table[1] + "\"";
                        drop(connection, "DROP " + (views ? "VIEW " : "TABLE ") + name);
                    }
                }
            }
            LOG.info("Successfully cleaned schema(s) " + schemas);
        } catch (SQLException e) {
            throw new FlywayException("Unable to clean: " + e.getMessage(), e);
        }
    }

    private static void drop(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql + " CASCADE");
        } catch (SQLException e) {
            try (Statement statement = connection.createStatement()) {
                statement.execute(sql);
            }
        }
    }

    private Connection connect() {
        try {
            return configuration.getDataSource().getConnection();
        } catch (SQLException e) {
            throw new FlywayException("Unable to obtain connection from database (" + DatabaseTypeRegister.redactJdbcUrl(configuration.getUrl()) + "): " + e.getMessage(), e);
        }
    }

    private List<Info> infos() {
        try (Connection connection = connect()) {
            return infos(resolve(), new SchemaHistory(connection, configuration).applied());
        } catch (SQLException e) {
            throw new FlywayException(e.getMessage(), e);
        }
    }

    private List<Info> infos(List<Resolved> resolved, List<AppliedMigration> applied) {
        MigrationVersion target = configuration.getTarget();
        MigrationVersion maxApplied = applied.stream().filter(a -> a.version() != null && a.success())
                .map(AppliedMigration::version).max(Comparator.naturalOrder()).orElse(null);
        MigrationVersion maxResolved = resolved.stream().map(Resolved::version).filter(Objects::nonNull)
                .max(Comparator.naturalOrder()).orElse(null);
        List<Info> infos = new ArrayList<>();
        for (AppliedMigration a : applied) {
            Resolved r = resolved.stream().filter(m -> sameMigration(m, a)).findFirst().orElse(null);
            MigrationState state;
            if (a.version() == null && applied.stream().anyMatch(o -> o.version() == null && o.description().equals(a.description()) && o.rank() > a.rank())) {
                state = MigrationState.SUPERSEDED;
            } else if (r != null) {
                state = a.success() ? MigrationState.SUCCESS : MigrationState.FAILED;
            } else if (a.version() != null && (maxResolved == null || a.version().compareTo(maxResolved) > 0)) {
                state = a.success() ? MigrationState.FUTURE_SUCCESS : MigrationState.FUTURE_FAILED;
            } else {
                state = a.success() ? MigrationState.MISSING_SUCCESS : MigrationState.MISSING_FAILED;
            }
            infos.add(new Info(a.version(), a.description(), CoreMigrationType.valueOf(a.type()), state,
                               r == null ? null : r.file().toString(), r, a));
        }
        for (Resolved r : resolved) {
            AppliedMigration latest = applied.stream().filter(a -> sameMigration(r, a)).reduce((first, second) -> second).orElse(null);
            MigrationState state;
            if (r.version() == null) {
                if (latest != null && Objects.equals(latest.checksum(), r.checksum())) {
                    continue;
                }
                state = latest == null ? MigrationState.PENDING : MigrationState.OUTDATED;
            } else if (latest != null) {
                continue;
            } else if (r.version().compareTo(target) > 0) {
                state = MigrationState.ABOVE_TARGET;
            } else {
                // A version below the highest applied one is always IGNORED because the outOfOrder
                // setting is never read; the public Flyway applies such migrations when outOfOrder
                // is on.
                state = maxApplied != null && r.version().compareTo(maxApplied) < 0 ? MigrationState.IGNORED : MigrationState.PENDING;
            }
            infos.add(new Info(r.version(), r.description(), CoreMigrationType.SQL, state, r.file().toString(), r, null));
        }
        return infos;
    }

    private static boolean sameMigration(Resolved resolved, AppliedMigration applied) {
        return resolved.version() == null
                ? applied.version() == null && resolved.description().equals(applied.description())
                : resolved.version().equals(applied.version());
    }

    private void validate(List<Info> infos, boolean pendingAllowed) {
        List<String> errors = new ArrayList<>();
        for (Info info : infos) {
            String state = switch (info.state) {
                case PENDING, OUTDATED -> pendingAllowed ? null : "pending";
                case IGNORED -> "ignored";
                case MISSING_SUCCESS, MISSING_FAILED -> "missing";
                case FUTURE_SUCCESS, FUTURE_FAILED -> "future";
                default -> null;
            };
            if (state != null && Arrays.stream(configuration.getIgnoreMigrationPatterns()).noneMatch(p -> p.matchesMigration(info.version != null, state))) {
                errors.add("Detected " + state + " migration: " + info.name());
            }
            if (info.state == MigrationState.FAILED) {
                errors.add("Detected failed migration to " + info.name());
            }
            // Only versioned checksums are compared; the public Flyway also reports a changed
            // description or type.
            if (info.state == MigrationState.SUCCESS && info.version != null && !Objects.equals(info.applied.checksum(), info.resolved.checksum())) {
                errors.add("Migration checksum mismatch for migration " + info.name());
            }
        }
        if (!errors.isEmpty()) {
            throw new FlywayException("Validate failed: Migrations have failed validation\n" + String.join("\n", errors), CoreErrorCode.VALIDATE_ERROR);
        }
    }

    private List<Resolved> migrationsToApply(List<Info> infos) {
        CherryPickConfigurationExtension cherryPickConfig = configuration.getPluginRegister().getPlugin(CherryPickConfigurationExtension.class);
        List<String> cherryPick = cherryPickConfig == null ? null : cherryPickConfig.getCherryPick();
        if (cherryPick == null || cherryPick.isEmpty()) {
            return infos.stream().filter(Info::isPending).map(Info::getResolved).toList();
        }
        for (String id : cherryPick) {
            if (infos.stream().noneMatch(i -> i.resolved != null && matches(i, id))) {
                throw new FlywayException("No matching migrations found for pattern: " + id);
            }
        }
        return infos.stream()
                .filter(i -> i.applied == null || i.state == MigrationState.OUTDATED)
                .filter(i -> cherryPick.stream().anyMatch(id -> matches(i, id)))
                .map(Info::getResolved).toList();
    }

    private static boolean matches(Info info, String id) {
        return info.version != null ? id.equals(info.version.getVersion()) : id.equals(info.description);
    }

    private List<Resolved> resolve() {
        List<Resolved> resolved = new ArrayList<>();
        for (String location : configuration.getLocations()) {
            // Every location is read as a folder, so a classpath: location becomes a folder name
            // and is usually skipped, unlike the public Flyway, which scans the class path.
            Path folder = Path.of(ConfigUtils.getFilenameWithWorkingDirectory(location.replaceFirst("^filesystem:", ""), configuration));
            if (!Files.isDirectory(folder)) {
                LOG.warn("Skipping filesystem location: " + location + " (not found)");
                continue;
            }
            try (Stream<Path> files = Files.walk(folder)) {
                for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                    String name = file.getFileName().toString();
                    Matcher versioned = VERSIONED.matcher(name);
                    Matcher repeatable = REPEATABLE.matcher(name);
                    if (versioned.matches() || repeatable.matches()) {
                        String sql = Files.readString(file);
                        // The CRC32 covers the whole file's UTF-8 bytes, so a change of line
                        // endings alone changes it; the public Flyway sums the file line by line
                        // without line endings.
                        CRC32 crc = new CRC32();
                        crc.update(sql.getBytes(StandardCharsets.UTF_8));
                        resolved.add(versioned.matches()
                                ? new Resolved(MigrationVersion.fromVersion(versioned.group(1)), versioned.group(2).replace('_', ' '), file.toAbsolutePath(), sql, (int) crc.getValue())
                                : new Resolved(null, repeatable.group(1).replace('_', ' '), file.toAbsolutePath(), sql, (int) crc.getValue()));
                    }
                }
            } catch (IOException e) {
                throw new FlywayException("Unable to read location " + location + ": " + e.getMessage(), e);
            }
        }
        resolved.stream().filter(r -> r.version() != null)
                .filter(r -> resolved.stream().filter(o -> r.version().equals(o.version())).count() > 1)
                .findFirst().ifPresent(r -> {
                    throw new FlywayException("Found more than one migration with version " + r.version());
                });
        resolved.sort(Comparator.comparing((Resolved r) -> r.version() == null)
                              .thenComparing(r -> r.version() == null ? MigrationVersion.LATEST : r.version())
                              .thenComparing(Resolved::description));
        return resolved;
    }

    /**
     * Splits a script on semicolons that stand outside quotes and comments.
     */
    public static List<String> splitStatements(String sql) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false, lineComment = false, blockComment = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            char next = i + 1 < sql.length() ? sql.charAt(i + 1) : 0;
            if (lineComment) {
                lineComment = c != '\n';
            } else if (blockComment) {
                blockComment = !(c == '/' && i > 0 && sql.charAt(i - 1) == '*');
            } else if (quoted) {
                quoted = c != '\'';
            } else if (c == '\'') {
                quoted = true;
            } else if (c == '-' && next == '-') {
                lineComment = true;
            } else if (c == '/' && next == '*') {
                blockComment = true;
            } else if (c == ';') {
                addStatement(statements, current);
                current = new StringBuilder();
                continue;
            }
            current.append(c);
        }
        addStatement(statements, current);
        return statements;
    }

    private static void addStatement(List<String> statements, StringBuilder statement) {
        String sql = statement.toString().trim();
        if (!sql.replaceAll("(?m)--.*$", "").replaceAll("(?s)/\\*.*?\\*/", "").isBlank()) {
            statements.add(sql);
        }
    }
}

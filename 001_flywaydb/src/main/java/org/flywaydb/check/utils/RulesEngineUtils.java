/*
 * Gathers code-analysis inputs and outputs. It merges several rules-engine results into one keyed
 * by file path, and it lists the migration files to analyse: only pending migrations, or every
 * .sql file directly inside the configured locations.
 */
package org.flywaydb.check.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.flywaydb.check.codeanalysis.RulesEngineResult;
import org.flywaydb.check.codeanalysis.RulesEngineResultItem;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.Location;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.configuration.Configuration;

public class RulesEngineUtils {
    /**
     * Items that share a file path have their violation lists concatenated, so each path appears
     * once; the merged items follow the map's iteration order, not the input order.
     */
    public static RulesEngineResult mergeResults(List<RulesEngineResult> results) {
        return new RulesEngineResult(results.stream()
            .flatMap(r -> r.results.stream())
            .collect(Collectors.toMap(r -> r.filepath, r -> r.violations, (e, r) -> Stream.concat(e.stream(), r.stream()).collect(Collectors.toList())))
            .entrySet()
            .stream()
            .map(e -> new RulesEngineResultItem(e.getKey(), e.getValue()))
            .collect(Collectors.toList()));
    }

    public static List<String> getMigrations(Configuration flywayConfiguration, boolean hasCompareUrl) {
        // With a compare URL, only pending migrations from a loaded Flyway info call are returned;
        // without one, the file system is scanned instead.
        return hasCompareUrl ? getPendingMigrations(flywayConfiguration) : getAllMigrations(flywayConfiguration);
    }

    private static List<String> getPendingMigrations(Configuration flywayConfiguration) {
        return Arrays.stream(Flyway.configure().configuration(flywayConfiguration).load().info().pending())
                .map(MigrationInfo::getPhysicalLocation)
                .collect(Collectors.toList());
    }

    private static List<String> getAllMigrations(Configuration flywayConfiguration) {
        // Locations whose path does not exist are skipped, and listing is not recursive, so SQL
        // files in subdirectories are left out.
        return Arrays.stream(flywayConfiguration.getLocations())
            .map(Location::getPath)
            .map(p -> Paths.get(p)).filter(p -> Files.exists(p))
            .flatMap(path -> {
                // The listing is collected before the directory stream closes, because flatMap
                // would otherwise read it after try-with-resources had closed it.
                try (Stream<Path> files = Files.list(path)) {
                    return files.collect(Collectors.toList()).stream();
                } catch (IOException ioException) {
                    throw new FlywayException(ioException);
                }
            })
            .map(Path::toString)
            .filter(filename -> filename.endsWith(".sql"))
            .collect(Collectors.toList());
    }
}

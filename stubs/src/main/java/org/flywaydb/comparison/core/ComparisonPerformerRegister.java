// Stand-in for the comparison core's register: the engine that can compare a database or snapshot, if any.
package org.flywaydb.comparison.core;

import java.util.Optional;

import org.flywaydb.comparison.core.models.sources.ComparisonSource;
import org.flywaydb.comparison.core.models.sources.DatabaseComparisonSource;
import org.flywaydb.comparison.core.models.sources.SnapshotComparisonSource;
import org.flywaydb.core.api.configuration.Configuration;

public class ComparisonPerformerRegister {
    public static Optional<String> getComparisonPerformerBySource(Configuration config, ComparisonSource source) {
        String engine = null;
        if (source instanceof DatabaseComparisonSource database) {
            engine = SchemaModel.engineOfUrl(database.environment().getUrl());
        } else if (source instanceof SnapshotComparisonSource snapshot) {
            engine = SchemaModel.fromSnapshot(snapshot.path(), null).engine();
        }
        return Optional.ofNullable(engine).filter(SchemaModel::isSupported);
    }
}

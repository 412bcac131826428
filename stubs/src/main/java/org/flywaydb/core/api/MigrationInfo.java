// Stand-in for the host's view of one migration, resolved and/or applied.
package org.flywaydb.core.api;

import org.flywaydb.core.extensibility.MigrationType;

public interface MigrationInfo {
    MigrationVersion getVersion();

    String getDescription();

    MigrationType getType();

    MigrationState getState();

    String getPhysicalLocation();
}

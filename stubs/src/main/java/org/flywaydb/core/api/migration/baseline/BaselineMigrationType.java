// Stand-in for the host's baseline migration type.
package org.flywaydb.core.api.migration.baseline;

import org.flywaydb.core.extensibility.MigrationType;

public enum BaselineMigrationType implements MigrationType {
    SQL_BASELINE;

    @Override
    public boolean isUndo() {
        return false;
    }
}

// Stand-in for the host's migration types.
package org.flywaydb.core.api;

import org.flywaydb.core.extensibility.MigrationType;

public enum CoreMigrationType implements MigrationType {
    SCHEMA,
    BASELINE,
    DELETE,
    SQL;

    @Override
    public boolean isUndo() {
        return false;
    }
}

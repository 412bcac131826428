// Stand-in for the host's migration type.
package org.flywaydb.core.extensibility;

public interface MigrationType {
    boolean isUndo();
}

// Stand-in for the host's migration states.
package org.flywaydb.core.api;

public enum MigrationState {
    PENDING,
    ABOVE_TARGET,
    IGNORED,
    SUCCESS,
    FAILED,
    OUTDATED,
    SUPERSEDED,
    UNDONE,
    DELETED,
    MISSING_SUCCESS,
    MISSING_FAILED,
    FUTURE_SUCCESS,
    FUTURE_FAILED
}

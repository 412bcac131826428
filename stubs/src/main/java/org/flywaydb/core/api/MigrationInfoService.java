// Stand-in for the host's migration info service.
package org.flywaydb.core.api;

public interface MigrationInfoService {
    MigrationInfo[] all();

    MigrationInfo[] pending();

    MigrationInfo[] applied();
}

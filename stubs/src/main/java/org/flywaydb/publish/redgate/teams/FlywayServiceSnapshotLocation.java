// Stand-in for the service's snapshot store: it refuses every call.
package org.flywaydb.publish.redgate.teams;

import java.io.InputStream;

import org.flywaydb.core.api.configuration.Configuration;

public class FlywayServiceSnapshotLocation {
    public FlywayServiceSnapshotLocation(Configuration configuration) {
    }

    public InputStream fetchResource(String name) {
        throw ServiceClient.refuse("fetch snapshot " + name);
    }
}

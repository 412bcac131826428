// Stand-in for the service's drift result publisher: it refuses every call.
package org.flywaydb.publish.redgate.teams;

import org.flywaydb.core.api.configuration.Configuration;

public class DriftResultPublisher {
    public void publish(Configuration configuration, DriftResultDto driftResult) {
        throw ServiceClient.refuse("publish the drift result");
    }
}

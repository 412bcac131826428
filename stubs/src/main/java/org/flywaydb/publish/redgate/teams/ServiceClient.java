// Stand-in for the sign-in service client: no sign-in can be had here, so every call is refused.
package org.flywaydb.publish.redgate.teams;

import org.flywaydb.core.api.FlywayException;

class ServiceClient {
    static FlywayException refuse(String what) {
        return new FlywayException("Unable to " + what + ": the service refused the request (not signed in)");
    }
}

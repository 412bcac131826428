// Stand-in for the host's command result type.
package org.flywaydb.core.api.output;

public interface OperationResult {
}

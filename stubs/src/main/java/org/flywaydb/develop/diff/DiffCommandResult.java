// Stand-in for the develop module's diff result.
package org.flywaydb.develop.diff;

import java.util.List;

import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.core.api.output.OperationResult;

public record DiffCommandResult(List<Difference> differences) implements OperationResult {
}

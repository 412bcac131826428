// Stand-in for the host's result that holds the results of several operations.
package org.flywaydb.core.api.output;

import java.util.ArrayList;
import java.util.List;

public class CompositeResult<T extends OperationResult> implements OperationResult {
    public List<T> individualResults = new ArrayList<>();

    public CompositeResult() {
    }

    public CompositeResult(CompositeResult<T> result) {
        individualResults.addAll(result.individualResults);
    }
}

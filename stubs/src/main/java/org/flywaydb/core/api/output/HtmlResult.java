// Stand-in for the host's result that has a tab in the HTML report.
package org.flywaydb.core.api.output;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class HtmlResult implements OperationResult {
    private LocalDateTime timestamp;
    private String operation;
    private boolean licenseFailed;
    @JsonIgnore
    private Exception exception;

    public HtmlResult(LocalDateTime timestamp, String operation) {
        this.timestamp = timestamp;
        this.operation = operation;
    }
}

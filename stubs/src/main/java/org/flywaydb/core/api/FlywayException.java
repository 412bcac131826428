// Stand-in for the host's exception type.
package org.flywaydb.core.api;

public class FlywayException extends RuntimeException {
    private ErrorCode errorCode = CoreErrorCode.ERROR;

    public FlywayException() {
        super();
    }

    public FlywayException(String message) {
        super(message);
    }

    public FlywayException(Throwable cause) {
        super(cause);
    }

    public FlywayException(String message, Throwable cause) {
        super(message, cause);
    }

    public FlywayException(String message, ErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public FlywayException(String message, Throwable cause, ErrorCode errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}

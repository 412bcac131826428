// Stand-in for the host's core error codes.
package org.flywaydb.core.api;

public enum CoreErrorCode implements ErrorCode {
    ERROR,
    CONFIGURATION,
    VALIDATE_ERROR
}

/*
 * A FlywayException subtype that carries a message and, if given, the exception that caused it.
 */
package org.flywaydb.exception;

import org.flywaydb.core.api.FlywayException;

public class FlywayEngineMissingException extends FlywayException {
    public FlywayEngineMissingException(String message, Exception e) {
        super(message, e);
    }

    public FlywayEngineMissingException(String message) {
        super(message);
    }
}

/*
 * A FlywayException subtype that only passes its message to the parent constructor.
 */
package org.flywaydb.check.exception;

import org.flywaydb.core.api.FlywayException;

public class DriftDetectedException extends FlywayException {

    public DriftDetectedException(String message) {
        super(message);
    }

}

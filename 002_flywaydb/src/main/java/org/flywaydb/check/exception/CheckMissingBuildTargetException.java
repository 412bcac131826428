/*
 * Flyway exception for a missing build target in check; whatever its message, it always reports
 * PLUGIN_CHECK_MISSING_BUILD_TARGET as its error code.
 */
package org.flywaydb.check.exception;

import org.flywaydb.core.api.ErrorCode;
import org.flywaydb.core.api.FlywayException;

public class CheckMissingBuildTargetException extends FlywayException {
    public CheckMissingBuildTargetException(String message) {
        super(message);
    }

    public ErrorCode getErrorCode() {
        return CheckErrorCode.PLUGIN_CHECK_MISSING_BUILD_TARGET;
    }
}

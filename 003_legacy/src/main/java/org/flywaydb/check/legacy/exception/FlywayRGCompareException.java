/*
 * Exception for a failed compare run; its error code is always
 * CompareErrorCode.PLUGIN_COMPARE_EXCEPTION, whichever constructor built it, so callers can tell
 * it apart.
 */
package org.flywaydb.check.legacy.exception;

import org.flywaydb.comparison.core.CompareErrorCode;
import org.flywaydb.core.api.ErrorCode;
import org.flywaydb.core.api.FlywayException;

public class FlywayRGCompareException extends FlywayException {

    public FlywayRGCompareException() {
        super();
    }

    public FlywayRGCompareException(Throwable cause) {
        super(cause);
    }

    @Override
    public ErrorCode getErrorCode() {
        return CompareErrorCode.PLUGIN_COMPARE_EXCEPTION;
    }
}

/*
 * Error codes specific to the check plugin, exposed through Flyway's ErrorCode interface.
 */
package org.flywaydb.check.exception;

import org.flywaydb.core.api.ErrorCode;

public enum CheckErrorCode implements ErrorCode {
    PLUGIN_CHECK_MISSING_BUILD_TARGET,
}

// Stand-in for the comparison core's error codes.
package org.flywaydb.comparison.core;

import org.flywaydb.core.api.ErrorCode;

public enum CompareErrorCode implements ErrorCode {
    COMPARISON_FILESYSTEM_ERROR,
    PLUGIN_COMPARE_EXCEPTION
}

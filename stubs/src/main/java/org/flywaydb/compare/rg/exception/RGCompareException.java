// Stand-in for the compare CLI's error as an exception.
package org.flywaydb.compare.rg.exception;

import org.flywaydb.compare.rg.models.RGCompareError;
import org.flywaydb.core.api.FlywayException;

public class RGCompareException extends FlywayException {
    public RGCompareException(RGCompareError error) {
        super(error.error() + (error.code() == null ? "" : " (" + error.code() + ")"));
    }
}

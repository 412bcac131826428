/*
 * A result type that carries no fields or data at all.
 */
package org.flywaydb.check.result;

import org.flywaydb.core.api.output.OperationResult;

public class EmptyResult implements OperationResult {


}

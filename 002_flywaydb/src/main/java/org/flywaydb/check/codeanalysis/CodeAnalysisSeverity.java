/*
 * Three code analysis severity levels, from DISABLED through WARNING to ERROR.
 */
package org.flywaydb.check.codeanalysis;

public enum CodeAnalysisSeverity {
    DISABLED,
    WARNING,
    ERROR
}

/*
 * Three code analysis scope constants: DEFAULT, PENDING and ALL.
 */
package org.flywaydb.check.codeanalysis;

public enum CodeAnalysisScope {
    DEFAULT,
    PENDING,
    ALL
}

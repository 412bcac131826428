package org.flywaydb.check;

/**
 * One object of a change or drift report: its definition before and after the change.
 */
public record ComparisonDifference(String objectType, String name, String schema, String definitionBefore, String definitionAfter) {
}

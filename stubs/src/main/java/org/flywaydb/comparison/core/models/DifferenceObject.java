// Stand-in for the comparison core's object on one side of a difference.
package org.flywaydb.comparison.core.models;

public record DifferenceObject(String name, String schema, String definition) {
}

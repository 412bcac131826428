// Stand-in for the comparison core's difference between two models; from is the source side.
package org.flywaydb.comparison.core.models;

public record Difference(DifferenceType differenceType, String objectType, DifferenceObject from, DifferenceObject to) {
}

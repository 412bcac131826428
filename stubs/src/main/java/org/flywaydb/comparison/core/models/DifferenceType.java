// Stand-in for the comparison core's kinds of difference: ADD only in source, DELETE only in target, EDIT changed.
package org.flywaydb.comparison.core.models;

public enum DifferenceType {
    ADD,
    DELETE,
    EDIT
}

// Stand-in for the compare CLI's engine name.
package org.flywaydb.compare.rg.models;

public record RGCompareEngineName(String name) {
}

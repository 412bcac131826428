// Stand-in for the service's message for one difference.
package org.flywaydb.publish.redgate.teams;

public record ComparisonDifferenceDto(String objectType, String name, String schema, String definitionBefore,
                                      String definitionAfter) {
}

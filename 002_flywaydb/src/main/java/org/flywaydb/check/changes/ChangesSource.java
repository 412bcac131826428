/*
 * Lists the two changes sources, each serialized to and parsed from its JSON string value through
 * Jackson.
 */
package org.flywaydb.check.changes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;

@AllArgsConstructor
@Getter
public enum ChangesSource {
    MIGRATIONS("migrations"),
    SCHEMA_MODEL("schemaModel");

    @JsonValue
    private final String value;

    @JsonCreator
    static public ChangesSource forValue(Object value) {
        // Matching ignores case, so "SCHEMAMODEL" gives SCHEMA_MODEL. A non-String or null value
        // never matches and yields a configuration FlywayException listing
        // "migrations|schemaModel".
        return Arrays.stream(values())
                .filter(type -> value instanceof String && type.value.equalsIgnoreCase((String)value))
                .findFirst()
                .orElseThrow(() -> new FlywayException("Invalid value provided '" + value + "', the values " +
                        "accepted are " + String.join("|", Arrays.stream(values()).map(ChangesSource::getValue)
                        .toArray(String[]::new)) + ".", CoreErrorCode.CONFIGURATION));
    }
}

// Stand-in for the host's validate ignore pattern "<type>:<state>", type being *, versioned or repeatable.
package org.flywaydb.core.api.pattern;

import java.util.List;
import java.util.Locale;

import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;

public class ValidatePattern {
    private static final List<String> TYPES = List.of("*", "versioned", "repeatable");
    private static final List<String> STATES = List.of("*", "missing", "pending", "ignored", "future");
    private final String type;
    private final String state;

    private ValidatePattern(String type, String state) {
        this.type = type;
        this.state = state;
    }

    public static ValidatePattern fromPattern(String pattern) {
        // A null pattern throws NullPointerException here; Flyway rejects it with a
        // FlywayException.
        String[] parts = pattern.toLowerCase(Locale.ROOT).split(":");
        if (parts.length != 2 || !TYPES.contains(parts[0]) || !STATES.contains(parts[1])) {
            throw new FlywayException("Invalid pattern '" + pattern + "'. Pattern must be of the form <migration_type>:<migration_state>", CoreErrorCode.CONFIGURATION);
        }
        return new ValidatePattern(parts[0], parts[1]);
    }

    public boolean matchesMigration(boolean versioned, String state) {
        return (type.equals("*") || type.equals(versioned ? "versioned" : "repeatable"))
                && (this.state.equals("*") || this.state.equals(state));
    }

    @Override
    public String toString() {
        return type + ":" + state;
    }
}

// Stand-in for the host's migration version: dotted numbers, compared part by part.
package org.flywaydb.core.api;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public final class MigrationVersion implements Comparable<MigrationVersion> {
    public static final MigrationVersion LATEST = new MigrationVersion(null, "latest");

    private final List<BigInteger> parts;
    private final String version;

    private MigrationVersion(List<BigInteger> parts, String version) {
        this.parts = parts;
        this.version = version;
    }

    public static MigrationVersion fromVersion(String version) {
        // Null gives LATEST here, whereas Flyway gives EMPTY; "current" and "next", which Flyway
        // maps to its own constants, fail below as non-numeric.
        if (version == null || version.equalsIgnoreCase("latest")) {
            return LATEST;
        }
        try {
            return new MigrationVersion(Arrays.stream(version.replace('_', '.').split("\\."))
                    .map(BigInteger::new).toList(), version.replace('_', '.'));
        } catch (NumberFormatException e) {
            throw new FlywayException("Invalid version containing non-numeric characters: " + version, CoreErrorCode.CONFIGURATION);
        }
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return version;
    }

    @Override
    public int compareTo(MigrationVersion other) {
        if (this == other) {
            return 0;
        }
        if (parts == null || other == null) {
            return 1;
        }
        if (other.parts == null) {
            return -1;
        }
        for (int i = 0; i < Math.max(parts.size(), other.parts.size()); i++) {
            int c = part(i).compareTo(other.part(i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private BigInteger part(int i) {
        return i < parts.size() ? parts.get(i) : BigInteger.ZERO;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MigrationVersion v && compareTo(v) == 0;
    }

    @Override
    public int hashCode() {
        return version == null ? 0 : version.replaceAll("(\\.0+)+$", "").hashCode();
    }

    @Override
    public String toString() {
        return version;
    }
}

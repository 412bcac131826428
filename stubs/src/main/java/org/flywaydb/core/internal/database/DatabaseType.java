// Stand-in for the host's database type, named by the engine part of the JDBC URL.
package org.flywaydb.core.internal.database;

public record DatabaseType(String name) {
    public String getName() {
        return name;
    }
}

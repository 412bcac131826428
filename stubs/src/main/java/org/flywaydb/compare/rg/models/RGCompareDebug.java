// Stand-in for the compare CLI's debug line on stderr: {"debug": "..."}.
package org.flywaydb.compare.rg.models;

public record RGCompareDebug(String debug) {
    @Override
    public String toString() {
        return debug;
    }
}

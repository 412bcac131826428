// Stand-in for the host's progress line, read from the compare CLI's stderr.
package org.flywaydb.core.api.logging;

public record ProgressBar(Progress progress) {
    public record Progress(int percent, String message) {
    }

    @Override
    public String toString() {
        return "[" + "#".repeat(progress.percent / 5) + " ".repeat(20 - progress.percent / 5) + "] "
                + progress.percent + "% " + (progress.message == null ? "" : progress.message);
    }
}

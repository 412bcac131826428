// Stand-in for the host's plug-in type; plug-ins sort with the higher priority first.
package org.flywaydb.core.extensibility;

import org.flywaydb.core.api.configuration.Configuration;

public interface Plugin extends Comparable<Plugin> {
    default String getName() {
        return getClass().getSimpleName();
    }

    default String getPluginVersion(Configuration config) {
        return null;
    }

    default int getPriority() {
        return 0;
    }

    @Override
    default int compareTo(Plugin other) {
        return Integer.compare(other.getPriority(), getPriority());
    }
}

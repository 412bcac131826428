/*
 * Plugin contract for engines that compare databases, produce drift and change reports, and render
 * snapshots; callers ask handlesUrl or handlesDatabase first to pick the engine to use.
 */
package org.flywaydb.check;

import org.flywaydb.check.drift.DriftResult;
import org.flywaydb.check.result.CompareResult;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.Plugin;

public interface CompareEngine extends Plugin {
    DriftResult generateDriftReport(CheckConfigurationExtension checkConfigurationExtension, Configuration configuration);
    CompareResult generateChangeReport(CheckConfigurationExtension checkConfigurationExtension, Configuration configuration);
    /**
     * Returns the snapshot as text; the snapshot command writes it verbatim to the configured
     * file.
     */
    String generateSnapshot(Configuration configuration);
    boolean handlesUrl(String url);

    boolean handlesDatabase(Configuration configuration, CheckConfigurationExtension checkConfigurationExtension);
}

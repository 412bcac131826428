/*
 * Points a diff at a saved snapshot, as either the comparison's source or its target, by writing a
 * "snapshot:"-prefixed location into the diff configuration plugin taken from the Flyway
 * configuration. Both directions use the same path and optional schema list, so one instance can
 * serve either side.
 */
package org.flywaydb.check.diff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.develop.diff.DiffConfigurationExtension;

class SnapshotCheckComparisonSource implements CheckComparisonSource {

    private final String snapshotPath;
    private final Collection<String> schemas;

    SnapshotCheckComparisonSource(String snapshotPath, Collection<String> schemas) {
        this.snapshotPath = snapshotPath;
        // The schemas are copied into a new ArrayList, so later changes to the caller's collection
        // do not reach the diff. Null stays null and leaves the diff's snapshot schemas as they
        // were.
        this.schemas = Optional.ofNullable(schemas).map(ArrayList::new).orElse(null);
    }

    @Override
    public void configureDiffSource(final Configuration config) {
        DiffConfigurationExtension diffConfig = config.getPluginRegister().getPlugin(
                DiffConfigurationExtension.class);

        diffConfig.setSource("snapshot:" + snapshotPath);
        configureSchemas(diffConfig);
    }

    @Override
    public void configureDiffTarget(final Configuration config) {
        DiffConfigurationExtension diffConfig = config.getPluginRegister().getPlugin(
                DiffConfigurationExtension.class);

        diffConfig.setTarget("snapshot:" + snapshotPath);
        configureSchemas(diffConfig);
    }

    private void configureSchemas(DiffConfigurationExtension diffConfig) {
        Optional.ofNullable(schemas).ifPresent(diffConfig::setSnapshotSchemas);
    }
}

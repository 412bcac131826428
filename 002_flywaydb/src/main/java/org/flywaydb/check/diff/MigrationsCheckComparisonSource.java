/*
 * Configures a "migrations" side of a comparison, used as a diff source, diff target or snapshot
 * source. It points the diff or snapshot settings at the check's build environment and passes
 * either a build version or a list of migrations to cherry-pick. Before that, it makes sure the
 * build environment has a provisioner, setting it to "clean" when none is configured and clean is
 * allowed.
 */
package org.flywaydb.check.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.CustomLog;

import org.flywaydb.check.CheckConfigurationExtension;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.configuration.models.EnvironmentModel;
import org.flywaydb.core.internal.util.StringUtils;
import org.flywaydb.develop.diff.DiffConfigurationExtension;
import org.flywaydb.develop.snapshot.SnapshotConfigurationExtension;

@CustomLog
class MigrationsCheckComparisonSource implements CheckComparisonSource {

	/**
	 * The single-argument constructors set only one of these two fields. A null field is not
	 * written to the configuration, so any value already there stays in place.
	 */
	private final MigrationVersion buildVersion;
	private final List<String> buildCherryPick;

	MigrationsCheckComparisonSource(MigrationVersion buildVersion) {
		this(buildVersion, null);
	}

	MigrationsCheckComparisonSource(List<String> buildCherryPick) {
		this(null, buildCherryPick);
	}

	MigrationsCheckComparisonSource(MigrationVersion buildVersion, List<String> buildCherryPick) {
		this.buildVersion = buildVersion;
		// Copying into an ArrayList keeps later changes to the caller's list out of this source;
		// null stays null.
		this.buildCherryPick = Optional.ofNullable(buildCherryPick).map(ArrayList::new).orElse(null);
	}

	@Override
	public void configureDiffSource(Configuration config) {

		DiffConfigurationExtension diffConfig = config.getPluginRegister().getPlugin(DiffConfigurationExtension.class);
		diffConfig.setSource("migrations");
		configureBuildEnvironment(config, diffConfig);
	}

	@Override
	public void configureDiffTarget(Configuration config) {

		DiffConfigurationExtension diffConfig = config.getPluginRegister().getPlugin(DiffConfigurationExtension.class);
		diffConfig.setTarget("migrations");
		configureBuildEnvironment(config, diffConfig);
	}

	void configureSnapshotSource(Configuration config) {
		SnapshotConfigurationExtension snapshotConfig = config.getPluginRegister().getPlugin(SnapshotConfigurationExtension.class);
		snapshotConfig.setSource("migrations");
		configureBuildEnvironment(config, snapshotConfig);
	}

	/**
	 * Both overloads apply the same steps; they differ only in which extension type receives the
	 * settings.
	 */
	private void configureBuildEnvironment(Configuration config, DiffConfigurationExtension diffConfig) {
		CheckConfigurationExtension checkConfig = config.getPluginRegister().getPlugin(CheckConfigurationExtension.class);
		ensureBuildEnvironmentHasProvisioner(config, checkConfig.getBuildEnvironment());
		diffConfig.setBuildEnvironment(checkConfig.getBuildEnvironment());
		// The version is passed by name, so MigrationVersion.LATEST becomes its name string.
		Optional.ofNullable(buildVersion).map(MigrationVersion::getName).ifPresent(diffConfig::setBuildVersion);
		Optional.ofNullable(buildCherryPick).ifPresent(diffConfig::setBuildCherryPick);
	}

	private void configureBuildEnvironment(Configuration config, SnapshotConfigurationExtension snapshotConfig) {
		CheckConfigurationExtension checkConfig = config.getPluginRegister().getPlugin(CheckConfigurationExtension.class);
		ensureBuildEnvironmentHasProvisioner(config, checkConfig.getBuildEnvironment());
		snapshotConfig.setBuildEnvironment(checkConfig.getBuildEnvironment());
		Optional.ofNullable(buildVersion).map(MigrationVersion::getName).ifPresent(snapshotConfig::setBuildVersion);
		Optional.ofNullable(buildCherryPick).ifPresent(snapshotConfig::setBuildCherryPick);
	}

	/**
	 * Changes the environment model inside the configuration itself, so a "clean" provisioner set
	 * here remains for later uses of that configuration.
	 */
	private void ensureBuildEnvironmentHasProvisioner(Configuration config, String buildEnvironmentName) {
		EnvironmentModel buildEnvironment = config.getModernConfig().getEnvironments().get(buildEnvironmentName);
		if (!StringUtils.hasText(buildEnvironment.getProvisioner())) {
			LOG.warn("No provisioner is configured for build environment: " + buildEnvironmentName + ".\n" +
					"Please configure a provisioner for the build environment to ensure check works as expected.\n" +
					"Attempting to temporarily configure the build environment to use the clean provisioner.");
			// With no provisioner and clean disabled, the check stops here instead of provisioning
			// the build environment some other way.
			if (config.isCleanDisabled()) {
				throw new FlywayException("Clean is disabled - unable to configure clean provisioner. Please configure a provisioner for the " + buildEnvironmentName + " environment");
			}
			buildEnvironment.setProvisioner("clean");
		}
	}
}

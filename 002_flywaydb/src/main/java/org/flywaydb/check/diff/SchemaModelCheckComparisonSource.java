/*
 * Configures the schema model as one side of a diff. It sets the diff source or target to
 * "schemaModel" and passes its schema list to the develop extension.
 */
package org.flywaydb.check.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.develop.DevelopConfigurationExtension;
import org.flywaydb.develop.diff.DiffConfigurationExtension;

class SchemaModelCheckComparisonSource implements CheckComparisonSource {

	private final List<String> schemaModelSchemas;

	SchemaModelCheckComparisonSource(List<String> schemaModelSchemas) {
		// Copies the list so later changes to the caller's list do not reach this source; null
		// stays null and is passed to setSchemaModelSchemas as null.
		this.schemaModelSchemas = Optional.ofNullable(schemaModelSchemas).map(ArrayList::new).orElse(null);
	}

	@Override
	public void configureDiffSource(Configuration config) {
		DiffConfigurationExtension diffConfig = config.getPluginRegister().getPlugin(DiffConfigurationExtension.class);
		diffConfig.setSource("schemaModel");

		configureSchemas(config);
	}

	@Override
	public void configureDiffTarget(Configuration config) {
		DiffConfigurationExtension diffConfig = config.getPluginRegister().getPlugin(DiffConfigurationExtension.class);
		diffConfig.setTarget("schemaModel");

		configureSchemas(config);
	}

	/**
	 * The source and target paths both call this, so whichever side is the schema model sets the
	 * schema list.
	 */
	private void configureSchemas(Configuration config) {
		DevelopConfigurationExtension developConfig = config.getPluginRegister().getPlugin(DevelopConfigurationExtension.class);
		developConfig.setSchemaModelSchemas(schemaModelSchemas);
	}
}

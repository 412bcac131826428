// Stand-in for the host's fluent configuration, which loads a Flyway instance.
package org.flywaydb.core.api.configuration;

import java.io.OutputStream;
import java.util.Arrays;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.pattern.ValidatePattern;

public class FluentConfiguration {
    private ClassicConfiguration config = new ClassicConfiguration();

    public FluentConfiguration configuration(Configuration configuration) {
        config = new ClassicConfiguration(configuration);
        return this;
    }

    public FluentConfiguration dataSource(String url, String user, String password) {
        config.setDataSource(url, user, password);
        return this;
    }

    public FluentConfiguration environment(String environment) {
        config.getModernConfig().getFlyway().setEnvironment(environment);
        return this;
    }

    public FluentConfiguration cleanDisabled(boolean cleanDisabled) {
        config.getModernConfig().getFlyway().setCleanDisabled(cleanDisabled);
        return this;
    }

    public FluentConfiguration validateOnMigrate(boolean validateOnMigrate) {
        config.getModernConfig().getFlyway().setValidateOnMigrate(validateOnMigrate);
        return this;
    }

    public FluentConfiguration ignoreMigrationPatterns(ValidatePattern... patterns) {
        config.getModernConfig().getFlyway().setIgnoreMigrationPatterns(Arrays.stream(patterns).map(ValidatePattern::toString).toList());
        return this;
    }

    public FluentConfiguration dryRunOutput(OutputStream dryRunOutput) {
        config.setDryRunOutput(dryRunOutput);
        return this;
    }

    public Flyway load() {
        return new Flyway(config);
    }
}

/*
 * Lints the migrations in scope by starting sqlfluff once, with every migration file as an
 * argument and JSON output. The resolved dialect picks sqlfluff's dialect, and an optional rules
 * configuration file is passed through. The JSON written to standard output goes unparsed here
 * into the RulesEngineResult. A program that cannot be started raises
 * FlywayEngineMissingException, and an exit code above 1 raises FlywayException.
 */
package org.flywaydb.check.codeanalysis;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.flywaydb.check.CheckConfigurationExtension;
import org.flywaydb.check.utils.RulesEngineUtils;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.util.StringUtils;
import org.flywaydb.exception.FlywayEngineMissingException;

/**
 * Lints the migrations in scope with the "sqlfluff" program on the PATH.
 */
public class SQLFluffRulesEngine implements RulesEngine {
    @Override
    public String getName() {
        return "SQLFluff";
    }

    @Override
    public String getEngineType() {
        return "sqlfluff";
    }

    @Override
    public RulesEngineResult run(CheckConfigurationExtension config, Configuration flywayConfig) {
        List<String> migrations = RulesEngineUtils.getMigrations(config, flywayConfig);
        // With nothing to lint, an empty result is returned and the program is never started
        // without file arguments.
        if (migrations.isEmpty()) {
            return new RulesEngineResult();
        }
        RulesEngineDialect dialect = RulesEngineUtils.getDialect(config, flywayConfig);
        // TEXT maps to "ansi". Other dialects pass their constant name lower-cased with
        // Locale.ROOT, so ORACLE becomes "oracle" whatever the default locale is.
        List<String> command = new ArrayList<>(List.of("sqlfluff", "lint", "--format", "json", "--dialect",
                dialect == RulesEngineDialect.TEXT ? "ansi" : dialect.name().toLowerCase(Locale.ROOT)));
        if (StringUtils.hasText(config.getRulesConfig())) {
            command.add("--config");
            command.add(config.getRulesConfig());
        }
        // Each path is its own argument and ProcessBuilder starts the program without a shell, so
        // paths need no quoting.
        command.addAll(migrations);
        Process process;
        try {
            process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.PIPE).start();
        } catch (IOException e) {
            throw new FlywayEngineMissingException("SQLFluff is not installed: unable to run 'sqlfluff' (" + e.getMessage() + ")", e);
        }
        try {
            // Both streams are read to their end before waitFor, so the exit code is taken only
            // once the output is complete.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            String error = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            // Exit code 1 means that violations were found; anything above it is a failed run.
            if (process.waitFor() > 1) {
                throw new FlywayException("SQLFluff failed: " + error.trim() + output.trim());
            }
            // The exit code here is 0 or 1, and in both cases the JSON output is handed to
            // RulesEngineResult.
            return new RulesEngineResult(output);
        } catch (IOException | InterruptedException e) {
            throw new FlywayException("SQLFluff failed: " + e.getMessage(), e);
        }
    }
}

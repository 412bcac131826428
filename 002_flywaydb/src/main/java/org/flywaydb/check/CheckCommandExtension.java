/*
 * Runs the check command by sending each selected report flag to its own sub-extension and
 * collecting their HTML results into one composite result. `handle` first prepares the shared
 * check configuration plugin: it turns a deprecated build URL into a build environment, validates,
 * fetches a deployed snapshot from Flyway Service when asked, and rejects a build environment that
 * matches the current one. That plugin object is shared with the sub-extensions, so these changes
 * must happen before the dispatch loop reads it. The remaining methods only describe the command's
 * parameters, flags, examples and usage for help output.
 */
package org.flywaydb.check;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import lombok.CustomLog;

import org.flywaydb.check.changes.ChangesCommandExtension;
import org.flywaydb.check.changes.ChangesResult;
import org.flywaydb.check.changes.ChangesSource;
import org.flywaydb.check.codeanalysis.CodeCommandExtension;
import org.flywaydb.check.codeanalysis.RulesEngineResult;
import org.flywaydb.check.drift.DriftCommandExtension;
import org.flywaydb.check.drift.DriftResult;
import org.flywaydb.check.dryrun.DryRunCommandExtension;
import org.flywaydb.check.dryrun.DryRunResult;
import org.flywaydb.check.result.EmptyResult;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.CompositeResult;
import org.flywaydb.core.api.output.HtmlResult;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.extensibility.ConfigurationParameter;
import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.internal.configuration.models.EnvironmentModel;
import org.flywaydb.core.internal.util.Pair;
import org.flywaydb.core.internal.util.StringUtils;
import org.flywaydb.publish.redgate.teams.FlywayServiceSnapshotLocation;

@CustomLog
public class CheckCommandExtension implements CommandExtension {
    /**
     * Flag names keep their leading dash; sub-extensions are matched on the name without it, so
     * `-drift` is dispatched as `drift` via `substring(1)`.
     */
    public static final String CHANGES = "-changes";
    public static final String DRIFT = "-drift";
    public static final String CODE = "-code";
    public static final String DRY_RUN = "-dryrun";

    /**
     * This order, not the order the user typed the flags, decides which reports run first and the
     * order of the results.
     */
    public static final List<String> PARAMETERS = Arrays.asList(CHANGES, DRIFT, CODE, DRY_RUN);
    public static final String COMMAND = "check";
    /**
     * One handler per flag, created with this instance and reused on every `handle` call; `handle`
     * picks the first whose `handlesCommand` accepts the dash-less flag name.
     */
    private final List<CommandExtension> parameterCommandExtensions = Arrays.asList(
            new ChangesCommandExtension(),
            new DriftCommandExtension(),
            new CodeCommandExtension(),
            new DryRunCommandExtension()
    );

    
    @Override
    public boolean handlesCommand(String command) {
        return command.equals(COMMAND);
    }

    /**
     * Exact, case-sensitive match against the four flags, so `-Drift` or `drift` is rejected.
     */
    public boolean handlesParameter(String parameter) {
        return PARAMETERS.contains(parameter);
    }

    @Override
    public OperationResult handle(String command, Configuration config, List<String> flags) throws FlywayException {
        // When no known check flag is present, help is logged and nothing is validated or run.
        // Unknown flags alongside a known one are not rejected here and are still passed to
        // `validate` and the sub-extensions.
        if(flags.stream().noneMatch(PARAMETERS::contains)) {
            LOG.info(getHelpText());
            return new EmptyResult();
        }

        // The same plugin instance is later read by the sub-extensions, so the build environment
        // and snapshot set on it below reach them.
        var configurationExtension = config.getPluginRegister().getPlugin(CheckConfigurationExtension.class);

        // This is for backwards compatibility with flyway.check.buildUrl which has been replaced by flyway.check.buildEnvironment
        if (StringUtils.hasText(configurationExtension.getBuildUrl())) {
            LOG.warn("check.buildUrl is deprecated and will be removed in a future release. Please use check.buildEnvironment instead.");
            // when the buildEnvironment is not passed in, we want to add it as one of the environments and set it as the buildEnvironment
            // for backwards compatibility. This might override another environment named default_build, but users should move to buildEnvironment
            if (!StringUtils.hasText(configurationExtension.getBuildEnvironment())) {
                // A build environment is synthesised only when none is named. If both the URL and
                // the environment are set, the URL only triggers the warning and the named
                // environment wins.
                var buildEnvironment  = new EnvironmentModel();
                buildEnvironment.setUrl(configurationExtension.getBuildUrl());

                // If the compare buildUser and buildPassword are populated, use them
                // If not, set as the regular username and password
                buildEnvironment.setUser(StringUtils.hasText(configurationExtension.getBuildUser()) ? configurationExtension.getBuildUser() : config.getUser());
                buildEnvironment.setPassword(StringUtils.hasText(configurationExtension.getBuildPassword()) ? configurationExtension.getBuildPassword() : config.getPassword());

                // `put` replaces any existing environment named default_build.
                config.getModernConfig().getEnvironments().put("default_build", buildEnvironment);
                configurationExtension.setBuildEnvironment("default_build");
            }
        }

        // Validation runs after the deprecated URL has been turned into an environment, so it sees
        // the synthesised build environment.
        configurationExtension.validate(flags);

        String deployedSnapshot = configurationExtension.getDeployedSnapshot();
        // For example, `flywayservice:abc` becomes a fetch of `abc`. The stream is closed when the
        // try block ends, so the setter must consume it inside the block. Any failure leaves an
        // empty snapshot string, is logged only at debug level, and the check continues.
        if(deployedSnapshot != null && deployedSnapshot.startsWith("flywayservice:")) {
            LOG.debug("Retrieving latest snapshot from Flyway Service");
            try (InputStream inputStream = new FlywayServiceSnapshotLocation(config)
                    .fetchResource(deployedSnapshot.replaceFirst("flywayservice:", ""))) {
                configurationExtension.setDeployedSnapshot(inputStream);
                configurationExtension.setDeployedSnapshotFromService(true);
            } catch (Exception e) {
                configurationExtension.setDeployedSnapshot("");
                LOG.debug("Unable to retrieve snapshot " + deployedSnapshot + " from Flyway Service: " + e.getMessage());
            }
        }

        // check if build environment and current environment is different
        if (StringUtils.hasText(configurationExtension.getBuildEnvironment())) {
            // Resolution happens after validation and snapshot retrieval, so a missing environment
            // still fails the whole command before any report runs.
            var buildEnvironment = config.getModernConfig().getEnvironments().get(configurationExtension.getBuildEnvironment());
            if (buildEnvironment == null) {
                throw new FlywayException(
                        "Environment '" + configurationExtension.getBuildEnvironment() +
                        "' not found. Check that this environment exists in your configuration."
                );
            }

            // The URLs match only if the current URL is non-null and equal. Schemas are compared
            // as ordered arrays, so current `[a, b]` against build `[b, a]` counts as different.
            // Both must match for the error below.
            boolean isSameDatabase = config.getUrl() != null && config.getUrl().equals(buildEnvironment.getUrl());
            boolean isSameSchemas = Arrays.equals(config.getSchemas(), buildEnvironment.getSchemas().toArray(String[]::new));
            if (isSameDatabase && isSameSchemas) {
                throw new FlywayException(COMMAND.toLowerCase(Locale.ROOT) + " requires the current environment and the build environment to be different");
            }
            // If schemas are defined for the current environment but not for the build environment, warn the user
            if (config.getSchemas().length != 0 && buildEnvironment.getSchemas().isEmpty()){
                LOG.warn("Schemas are not specified in your build environment. " +
                        "Schemas for Flyway to work with need to be specified for each environment individually.");
            }
        }

        // Each selected flag adds exactly one entry here, whether its report succeeded or failed.
        CompositeResult<HtmlResult> result = new CompositeResult<>();

        // Filtering `PARAMETERS` rather than iterating over `flags` means a flag repeated by the
        // user still runs once.
        for (var parameter : PARAMETERS.stream().filter(flags::contains).toList()) {
            // This lookup sits outside the try block below, so a missing handler aborts the whole
            // command instead of being recorded as a failed report.
            var commandExtension = parameterCommandExtensions.stream().filter(e -> e.handlesCommand(parameter.substring(1))).findFirst().orElseThrow(() -> new FlywayException("No implementation found to handle flag " + parameter));

            // The typed instance is only a fallback that carries the exception if the handler
            // throws; on success it is replaced by the handler's own result. The default branch
            // cannot be reached, because `parameter` always comes from `PARAMETERS`.
            HtmlResult htmlResult = switch (parameter) {
                case DRIFT -> new DriftResult();
                case CODE -> new RulesEngineResult();
                case CHANGES -> new ChangesResult();
                case DRY_RUN -> new DryRunResult();
                default -> new HtmlResult();
            };
            try {
                // A returned result that is not an `HtmlResult` fails the cast, and that exception
                // is caught and recorded on the fallback like any other failure.
                htmlResult = (HtmlResult) commandExtension.handle(parameter.substring(1), config, flags);
            } catch (Exception e) {
                // Failures are stored rather than rethrown, so one failing report does not stop
                // the later ones.
                htmlResult.setException(e);
                htmlResult.setOperation(parameter.substring(1));
            } finally {
                result.individualResults.add(htmlResult);
            }

        }
        // Usage is reported once per run, after all reports. Any changes source other than
        // `MIGRATIONS`, including null, is reported as `schema-model.checked`.
        LicenseGuard.submitPur(
                config,
                configurationExtension.getChangesSource() == ChangesSource.MIGRATIONS ? "migrations.checked" : "schema-model.checked",
                null
        );

        // Returned even when some individual results hold exceptions; callers must inspect each
        // entry to detect failures.
        return result;
    }

    @Override
    public String getDescription() {
        return "Produces reports to increase confidence in your deployments";
    }

    @Override
    public List<ConfigurationParameter> getConfigurationParameters() {
        // Each parameter is tagged with the flags it applies to, so help can show it under those
        // subcommands; none is tagged for `-dryrun`.
        List<ConfigurationParameter> configurationParameters = new ArrayList<>();

        // Drift and changes share the build-environment, snapshot and filter settings; code
        // analysis has its own rule, tolerance and dialect settings.
        List<String> CHECK_DRIFT_CHANGES_SUBCOMMANDS = List.of(CHANGES, DRIFT);
        List<String> CHECK_CODE_SUBCOMMANDS = List.of(CODE);

        configurationParameters.add(new ConfigurationParameter(
                CheckConfigurationExtension.COMPARE_BUILD_ENVIRONMENT,
                "Environment for the build database. Defaults to 'default_build'",
                false, CHECK_DRIFT_CHANGES_SUBCOMMANDS
        ));

        configurationParameters.add(new ConfigurationParameter(
                CheckConfigurationExtension.COMPARE_BUILD_URL,
                "[DEPRECATED] URL for the build database. Note: This database will be cleaned! " +
                "Will be replaced by check.buildEnvironment in Flyway 10.0",
                false, CHECK_DRIFT_CHANGES_SUBCOMMANDS
        ));

        configurationParameters.add(new ConfigurationParameter(
                CheckConfigurationExtension.COMPARE_BUILD_USER,
                "[DEPRECATED] Username for the build database. Defaults to 'flyway.user'. " +
                "Will be replaced by check.buildEnvironment in Flyway 10.0",
                false, CHECK_DRIFT_CHANGES_SUBCOMMANDS
        ));

        configurationParameters.add(new ConfigurationParameter(
                CheckConfigurationExtension.COMPARE_BUILD_PASSWORD,
                "[DEPRECATED] Password for the build database. Defaults to 'flyway.password'. " +
                "Will be replaced by check.buildEnvironment in Flyway 10.0",
                false, CHECK_DRIFT_CHANGES_SUBCOMMANDS
        ));

        configurationParameters.add(new ConfigurationParameter(
                CheckConfigurationExtension.COMPARE_NEXT_SNAPSHOT,
                "A snapshot containing all migrations including those that are pending",
                false, CHECK_DRIFT_CHANGES_SUBCOMMANDS
        ));

        configurationParameters.add(new ConfigurationParameter(
            CheckConfigurationExtension.COMPARE_DEPLOYED_SNAPSHOT,
            "A snapshot containing all applied migrations and thus matching what should be in the target",
            false, CHECK_DRIFT_CHANGES_SUBCOMMANDS
        ));

        configurationParameters.add(new ConfigurationParameter(
            CheckConfigurationExtension.COMPARE_APPLIED_MIGRATIONS,
            "A comma-separated list of migration ids (migration versions or repeatable descriptions) to apply to create snapshots",
            false, CHECK_DRIFT_CHANGES_SUBCOMMANDS
        ));

        configurationParameters.add(new ConfigurationParameter(
                CheckConfigurationExtension.COMPARE_FILTER_FILE,
                "A filter configuration can be passed through to the underlying comparison engine that " +
                "will be used in change and drift reports",
                false, CHECK_DRIFT_CHANGES_SUBCOMMANDS
        ));

        configurationParameters.add(new ConfigurationParameter(
            CheckConfigurationExtension.COMPARE_MAJOR_RULES,
            "A comma-separated list of rule codes that are considered to be 'major' issues",
            false, CHECK_CODE_SUBCOMMANDS
        ));

        configurationParameters.add(new ConfigurationParameter(
            CheckConfigurationExtension.COMPARE_MINOR_RULES,
            "A comma-separated list of rule codes that are considered to be 'minor' issues",
            false, CHECK_CODE_SUBCOMMANDS
        ));

        configurationParameters.add(new ConfigurationParameter(
                CheckConfigurationExtension.COMPARE_MAJOR_TOLERANCE,
                "The number of 'major' issues to be tolerated before throwing an error",
                false, CHECK_CODE_SUBCOMMANDS
        ));

        configurationParameters.add(new ConfigurationParameter(
                CheckConfigurationExtension.COMPARE_MINOR_TOLERANCE,
                "The number of 'minor' issues to be tolerated before throwing an error",
                false, CHECK_CODE_SUBCOMMANDS
        ));

        configurationParameters.add(new ConfigurationParameter(
                CheckConfigurationExtension.COMPARE_CODE_ANALYSIS_SQLFLUFF_ENABLED,
                "Enable SQLFluff for code analysis checks",
                false, CHECK_CODE_SUBCOMMANDS
        ));

        configurationParameters.add(new ConfigurationParameter(
                CheckConfigurationExtension.COMPARE_CODE_ANALYSIS_REGEX_ENABLED,
                "Enable Regular Expression for code analysis checks",
                false, CHECK_CODE_SUBCOMMANDS
        ));

        configurationParameters.add(new ConfigurationParameter(
            CheckConfigurationExtension.COMPARE_CHANGES_SOURCE,
            "The deployment source to generate a change report from.\n" +
                "Valid values: migrations|schemaModel Default: migrations",
            false, CHECK_DRIFT_CHANGES_SUBCOMMANDS
        ));

        configurationParameters.add(new ConfigurationParameter(
                CheckConfigurationExtension.COMPARE_RULES_LOCATION,
                "File location to scan for Regex Rule files. Defaults to `rules/` in installation directory",
                false, CHECK_CODE_SUBCOMMANDS
        ));

        configurationParameters.add(new ConfigurationParameter(
                CheckConfigurationExtension.COMPARE_RULES_DIALECT,
                "The dialect of SQL to be validated by `-code`. Default is determined by database or TEXT",
                false, CHECK_CODE_SUBCOMMANDS
        ));

        configurationParameters.add(new ConfigurationParameter(
                CheckConfigurationExtension.COMPARE_CODE_SCOPE,
                "Specify the scope of migration files to include in code analysis",
                false, CHECK_CODE_SUBCOMMANDS
        ));

        configurationParameters.add(new ConfigurationParameter(
                CheckConfigurationExtension.COMPARE_RULES_CONFIG,
                "Specify the configuration file for SQLFluff code analysis",
                false, CHECK_CODE_SUBCOMMANDS
        ));

        return configurationParameters;
    }

    @Override
    public List<ConfigurationParameter> getFlags() {
        // These are the four flags `handle` dispatches on. The bracketed prefixes in the
        // descriptions are plain text and are not enforced here.
        List<ConfigurationParameter> flags = new ArrayList<>();
        flags.add(new ConfigurationParameter(CHANGES, "[enterprise] Compares current database with your changes source", false));
        flags.add(new ConfigurationParameter(DRIFT, "[enterprise] Compares current database with applied migrations", false));
        flags.add(new ConfigurationParameter(CODE, "Performs code analysis on your migrations", false));
        flags.add(new ConfigurationParameter(DRY_RUN, "[teams] Performs a 'dry run', showing what changes would be applied in a real deployment", false));
        return flags;
    }

    @Override
    public String getExamplePerSubCmd(String subCmd) {
        if (subCmd.equals(DRIFT) || subCmd.equals(CHANGES)) {
            // The first seven characters, the length of `flyway.`, are dropped to form the
            // command-line option, so a key such as `flyway.check.buildEnvironment` would render
            // as `-check.buildEnvironment=build`.
            return "flyway " + COMMAND + " " + subCmd + " -" + CheckConfigurationExtension.COMPARE_BUILD_ENVIRONMENT.substring("flyway.".length()) + "=build ";
        } else if (subCmd.equals(CODE)) {
            return "flyway " + COMMAND + " " + subCmd + " -" + CheckConfigurationExtension.COMPARE_CODE_ANALYSIS_SQLFLUFF_ENABLED.substring("flyway.".length()) + "=false ";
        } else if (subCmd.equals(DRY_RUN)) {
            return "flyway " + COMMAND + " " + subCmd;
        } else {
            // Any other subcommand has no example.
            return "";
        }
    }

    @Override
    public List<Pair<String, String>> getUsage() {
        // One usage entry for the whole command; the flags are documented separately through
        // `getFlags`.
        return Collections.singletonList(Pair.of(COMMAND, getDescription()));
    }
}

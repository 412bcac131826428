/*
 * Runs the "check" command by handing each recognised flag (-changes, -drift, -code, -dryrun) to a
 * matching sub-extension and gathering their reports into one composite result. handle returns an
 * empty result with help text when no check flag is present. Otherwise it validates the flags
 * through the plugin-registered configuration extension and copies any configured report filename
 * onto the configuration. It then runs the requested sub-extensions in a fixed order, storing each
 * failure on that sub-result so the later checks still run. The remaining methods supply the
 * description, parameter and flag help, an example command line and usage text.
 */
package org.flywaydb.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.flywaydb.check.changes.ChangesCommandExtension;
import org.flywaydb.check.codeanalysis.CodeCommandExtension;
import org.flywaydb.check.codeanalysis.RulesEngineResult;
import org.flywaydb.check.drift.DriftCommandExtension;
import org.flywaydb.check.drift.DriftResult;
import org.flywaydb.check.dryrun.DryRunCommandExtension;
import org.flywaydb.check.result.EmptyResult;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.api.output.CompositeResult;
import org.flywaydb.core.api.output.HtmlResult;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.extensibility.ConfigurationParameter;
import org.flywaydb.core.internal.util.Pair;
import org.flywaydb.core.internal.util.StringUtils;

public class CheckCommandExtension implements CommandExtension {

    private static final Log LOG = LogFactory.getLog(CheckCommandExtension.class);

    /**
     * Each flag's name without its leading dash is the command name its sub-extension answers to,
     * so "-drift" is routed to the extension whose handlesCommand accepts "drift".
     */
    public static final String CHANGES = "-changes";
    public static final String DRIFT = "-drift";
    public static final String CODE = "-code";
    public static final String DRY_RUN = "-dryrun";
    /**
     * The order of this list, not the order on the command line, sets the order in which the
     * checks run and their results appear.
     */
    public static final List<String> PARAMETERS = Arrays.asList(CHANGES, DRIFT, CODE, DRY_RUN);

    public static final String COMMAND = "check";

    /**
     * These instances are created once per extension object and reused on every handle call;
     * lookup below picks the first whose handlesCommand matches.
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

    public boolean handlesParameter(String parameter) {
        return PARAMETERS.contains(parameter);
    }

    @Override
    public OperationResult handle(String command, Configuration config, List<String> flags, FlywayTelemetryManager flywayTelemetryManager) throws FlywayException {
        // With flags such as ["-x"] nothing here matches, so only the help text is logged and
        // validation, report filename handling and every check are skipped.
        if (flags.stream().noneMatch(PARAMETERS::contains)) {
            LOG.info(getHelpText());
            return new EmptyResult();
        }

        final CheckConfigurationExtension configurationExtension = config.getPluginRegister().getPlugin(CheckConfigurationExtension.class);
        // Validation happens before the report filename is applied and before any sub-extension
        // runs.
        configurationExtension.validate(flags);

        // The report filename is only copied when it has text, and only onto ClassicConfiguration
        // or FluentConfiguration; any other Configuration type keeps its own setting.
        if (StringUtils.hasText(configurationExtension.getCompareReportFilename())) {
            if (config instanceof ClassicConfiguration) {
                final ClassicConfiguration classic = (ClassicConfiguration) config;
                classic.setReportFilename(configurationExtension.getCompareReportFilename());
            }

            if (config instanceof FluentConfiguration) {
                final FluentConfiguration fluent = (FluentConfiguration) config;
                fluent.reportFilename(configurationExtension.getCompareReportFilename());
            }
        }

        final CompositeResult<HtmlResult> result = new CompositeResult<>();
        // Filtering PARAMETERS by flags keeps the fixed order and runs a flag once even if it is
        // repeated, e.g. flags ["-code", "-drift", "-code"] run drift then code.
        for (final String parameter : PARAMETERS.stream().filter(flags::contains).collect(Collectors.toList())) {
            // This lookup sits outside the try blocks, so a flag with no matching extension aborts
            // the whole command instead of being recorded on a result.
            final CommandExtension commandExtension = parameterCommandExtensions.stream()
                .filter(e -> e.handlesCommand(parameter.substring(1)))
                .findFirst()
                .orElseThrow(() -> new FlywayException("No implementation found to handle flag " + parameter));

            switch (parameter) {
                case CODE:
                    // An empty result is created first so that if handle throws or the cast fails,
                    // the finally block still has a result to add and the catch has one to attach
                    // the exception to.
                    RulesEngineResult rulesEngineResult = new RulesEngineResult();
                    try {
                        rulesEngineResult = (RulesEngineResult) commandExtension.handle(parameter.substring(1), config, flags, flywayTelemetryManager);
                        // A major violation becomes the main exception with any minor one
                        // suppressed on it; a minor violation alone becomes the main exception.
                        // Throwing it here sends it straight to the catch below, so it is recorded
                        // on the result rather than propagated.
                        FlywayException violationException = null;
                        if (rulesEngineResult.getMajorViolationException() != null) {
                            violationException = new FlywayException(rulesEngineResult.getMajorViolationException());
                        }
                        if (rulesEngineResult.getMinorViolationException() != null) {
                            if (violationException != null) {
                                violationException.addSuppressed(new FlywayException(rulesEngineResult.getMinorViolationException()));
                            }
                            else {
                                violationException = new FlywayException(rulesEngineResult.getMinorViolationException());
                            }
                        }
                        if (violationException != null) {
                            throw violationException;
                        }
                    } catch (Exception e) {
                        // If handle succeeded, the exception is attached to the returned result,
                        // so its analysis output is kept alongside the failure.
                        rulesEngineResult.addException(e);
                    } finally {
                        result.individualResults.add(rulesEngineResult);
                    }
                    break;
                case DRIFT:
                    // Same pattern as the code case: the empty result is a fallback used only when
                    // handle or the cast fails.
                    DriftResult driftResult = new DriftResult();
                    try {
                        driftResult = (DriftResult) commandExtension.handle(parameter.substring(1), config, flags, flywayTelemetryManager);
                        // Detected drift is only turned into a failure when fail-on-drift is
                        // configured; otherwise it is just reported in the result.
                        if (driftResult.driftDetected && configurationExtension.isCompareFailOnDrift()) {
                            throw new FlywayException("Drift detected");
                        }
                    } catch (Exception e) {
                        driftResult.addException(e);
                    } finally {
                        result.individualResults.add(driftResult);
                    }
                    break;
                // The changes and dry-run checks land here; their results must be HtmlResult or
                // the cast fails and is recorded on the empty fallback result.
                default:
                    HtmlResult htmlResult = new HtmlResult();
                    try {
                        htmlResult = (HtmlResult) commandExtension.handle(parameter.substring(1), config, flags, flywayTelemetryManager);
                    } catch (Exception e) {
                        htmlResult.addException(e);
                    } finally {
                        result.individualResults.add(htmlResult);
                    }
            }
        }

        // The composite holds one entry per requested flag, in PARAMETERS order, whether that
        // check succeeded or failed.
        return result;
    }

    public String getDescription() {
        return "Produces reports to increase confidence in your migrations";
    }

    public List<ConfigurationParameter> getConfigurationParameters() {
        List<ConfigurationParameter> configurationParameters = new ArrayList<>();

        // These entries describe the check settings for help output; build user and password fall
        // back to the main connection settings according to their descriptions.
        configurationParameters.add(new ConfigurationParameter(CheckConfigurationExtension.COMPARE_BUILD_URL, "URL for the build database. Note: This database will be cleaned!", false));
        configurationParameters.add(new ConfigurationParameter(CheckConfigurationExtension.COMPARE_BUILD_USER, "Username for the build database. Defaults to 'flyway.user'", false));
        configurationParameters.add(new ConfigurationParameter(CheckConfigurationExtension.COMPARE_BUILD_PASSWORD, "Password for the build database. Defaults to 'flyway.password'", false));

        configurationParameters.add(new ConfigurationParameter(CheckConfigurationExtension.COMPARE_REPORT_FILENAME, "Destination filename for reports", true));

        configurationParameters.add(new ConfigurationParameter(CheckConfigurationExtension.COMPARE_NEXT_SNAPSHOT, "A snapshot containing all migrations including those that are pending", false));
        configurationParameters.add(new ConfigurationParameter(CheckConfigurationExtension.COMPARE_DEPLOYED_SNAPSHOT, "A snapshot containing all applied migrations and thus matching what should be in the target", false));
        configurationParameters.add(new ConfigurationParameter(CheckConfigurationExtension.COMPARE_APPLIED_MIGRATIONS, "A comma-separated list of migration ids (migration versions or repeatable descriptions) to apply to create snapshots", false));

        configurationParameters.add(new ConfigurationParameter(CheckConfigurationExtension.COMPARE_MAJOR_RULES, "A comma-separated list of rule codes that are considered to be 'major' issues", false));
        configurationParameters.add(new ConfigurationParameter(CheckConfigurationExtension.COMPARE_MINOR_RULES, "A comma-separated list of rule codes that are considered to be 'minor' issues", false));
        configurationParameters.add(new ConfigurationParameter(CheckConfigurationExtension.COMPARE_MAJOR_TOLERANCE, "The number of 'major' issues to be tolerated before throwing an error", false));
        configurationParameters.add(new ConfigurationParameter(CheckConfigurationExtension.COMPARE_MINOR_TOLERANCE, "The number of 'minor' issues to be tolerated before throwing an error", false));

        configurationParameters.add(new ConfigurationParameter(CheckConfigurationExtension.COMPARE_RULES_LOCATION, "File location to scan for Regex Rule files. Defaults to `rules/` in installation directory", false));
        configurationParameters.add(new ConfigurationParameter(CheckConfigurationExtension.COMPARE_RULES_DIALECT, "The dialect of SQL to be validated by `-code`. Default is determined by database or TEXT", false));
        return configurationParameters;
    }

    public List<ConfigurationParameter> getFlags() {
        List<ConfigurationParameter> flags = new ArrayList<>();

        // Flag help entries; their names are the same constants used for PARAMETERS, so help and
        // dispatch stay in step.
        flags.add(new ConfigurationParameter(CHANGES, "[enterprise] Compares current database with all migrations", false));
        flags.add(new ConfigurationParameter(DRIFT, "[enterprise] Compares current database with applied migrations", false));
        flags.add(new ConfigurationParameter(CODE, "Performs code analysis on your migrations", false));
        flags.add(new ConfigurationParameter(DRY_RUN, "[teams] Performs a 'dry run', showing what changes would be applied in a real deployment", false));

        return flags;
    }

    public String getExample() {
        // Each key has its first "flyway.".length() characters cut off to form a command-line
        // option, so a key "flyway.x" is shown as "-x=...".
        return "flyway check -changes -" + CheckConfigurationExtension.COMPARE_BUILD_URL.substring("flyway.".length()) + "=jdbc:example:jdbcurl -" +
            CheckConfigurationExtension.COMPARE_BUILD_USER.substring("flyway.".length()) + "=username -" +
            CheckConfigurationExtension.COMPARE_BUILD_PASSWORD.substring("flyway.".length()) + "=password -" +
            CheckConfigurationExtension.COMPARE_REPORT_FILENAME.substring("flyway.".length()) + "=changeReport.html";
    }

    public List<Pair<String, String>> getUsage() {
        // A single usage entry pairing the command name with its description.
        return Collections.singletonList(Pair.of(COMMAND, getDescription()));
    }
}

/*
 * Runs the 'code' command by running each licensed RulesEngine plugin in turn, logging and
 * collecting each non-null result, and merging the collected results into one. The merged result
 * is then checked once against the major rule list and tolerance, and once against the minor ones.
 * A breach is stored on the result as message text and is not thrown here. The telemetry model
 * records whether each check is enabled. FlywayException passes out unchanged, and any other
 * exception is wrapped in one.
 */
package org.flywaydb.check.codeanalysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.flywaydb.LicenseGuard;
import org.flywaydb.check.CheckConfigurationExtension;
import org.flywaydb.check.utils.HtmlResultUtils;
import org.flywaydb.check.utils.RulesEngineUtils;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.internal.license.Edition;
import org.flywaydb.exception.FlywayEngineMissingException;

/**
 * Plugin responsible for handling the 'code' command. That command runs every licensed rules engine and merges their results.
 */
public class CodeCommandExtension implements CommandExtension {

    private static final Log LOG = LogFactory.getLog(CodeCommandExtension.class);

    public static final String COMMAND = "code";

    @Override
    public boolean handlesCommand(String command) {
        return command.equals(COMMAND);
    }

    public boolean handlesParameter(String parameter) {
        return false;
    }

    @Override
    public OperationResult handle(String command, final Configuration config, List<String> flags, FlywayTelemetryManager flywayTelemetryManager) throws FlywayException {
        try (CodeAnalysisTelemetryModel telemetryModel = new CodeAnalysisTelemetryModel(flywayTelemetryManager)) {
            List<RulesEngineResult> results = new ArrayList<>();
            CheckConfigurationExtension configurationExtension = (CheckConfigurationExtension) config.getPluginRegister().getPlugin(CheckConfigurationExtension.class);
            // Only plugins that pass the licence check for this configuration are returned, so an
            // engine outside the edition is never run.
            List<RulesEngine> rulesEngines = config.getPluginRegister().getLicensedPlugins(RulesEngine.class, config);

            // Any exception other than FlywayEngineMissingException escapes the lambda, which
            // stops the loop and leaves later engines unrun.
            rulesEngines.forEach(rulesEngine -> {
                try {
                    RulesEngineResult rulesEngineResult = rulesEngine.run(configurationExtension, config);
                    // A null result is skipped without a summary, so it never reaches
                    // mergeResults.
                    if (rulesEngineResult != null) {
                        HtmlResultUtils.logSummary(rulesEngine.getClass().getSimpleName() + " code analysis summary:", rulesEngineResult, config);
                        results.add(rulesEngineResult);
                    }
                } catch (FlywayEngineMissingException e) {
                    // A missing engine is fatal only when it is the sole engine; with several, a
                    // warning is logged and the rest still run, even if that leaves results empty.
                    if (rulesEngines.size() == 1) {
                        throw e;
                    }
                    LOG.warn(e.getMessage());
                }
            });

            RulesEngineResult mergedResults = RulesEngineUtils.mergeResults(results);
            // Both checks read the same merged result, so a violation code listed in both rule
            // sets counts toward both tolerances.
            String majorException = throwOnViolation(mergedResults, configurationExtension.getCompareMajorRules(), configurationExtension.getCompareMajorTolerance(), "major", config);
            String minorException = throwOnViolation(mergedResults, configurationExtension.getCompareMinorRules(), configurationExtension.getCompareMinorTolerance(), "minor", config);
            mergedResults.setMajorViolationException(majorException);
            mergedResults.setMinorViolationException(minorException);

            // A tolerance of -1 or lower turns the check off, so these flags are true only for 0
            // and above; they are set only when the run reaches this point.
            telemetryModel.setFailOnMinorViolationsEnabled(configurationExtension.getCompareMinorTolerance() > -1);
            telemetryModel.setFailOnMajorViolationsEnabled(configurationExtension.getCompareMajorTolerance() > -1);

            return mergedResults;
        } catch (FlywayException e) {
            throw e;
        } catch (Exception e) {
            throw new FlywayException(e);
        }
    }

    /**
     * Returns a message listing the matching violations when their number exceeds the tolerance,
     * and otherwise null.
     */
    private String throwOnViolation(RulesEngineResult rulesEngineResult, String[] rules, int tolerance, String label, Configuration config) {
        // A null or empty rule list, or a negative tolerance, returns null without the licence
        // check.
        if (rules != null && rules.length > 0 && tolerance > -1) {
             LicenseGuard.guard(config, Arrays.asList(Edition.PRO,
		                                                     Edition.ENTERPRISE,
		                                                     Edition.TIER3),
		                                    "flyway check -code (Fail on error)");

            // Violations from every result item are flattened into one list and kept only if their
            // code exactly equals one of the configured rules, compared case-sensitively.
            List<RulesEngineViolation> violations = rulesEngineResult.results.stream()
                .flatMap(r -> r.violations.stream())
                .filter(v -> Arrays.stream(rules).anyMatch(rule -> rule.equals(v.code)))
                .collect(Collectors.toList());

            // The comparison is strict: with tolerance 2, three matches produce a message and two
            // do not, and tolerance 0 fails on any single match.
            if (violations.size() > tolerance) {
                // Each line reads "code: description. Line n", and lines are joined with the
                // platform line separator.
                String violationList = violations.stream()
                    .map(violation -> violation.code + ": " + violation.description + ". Line " + violation.line_no)
                    .collect(Collectors.joining(System.lineSeparator()));

                return "Code Analysis " + label + " exception" + System.lineSeparator() + violationList;
            }
        }
        return null;
    }
}

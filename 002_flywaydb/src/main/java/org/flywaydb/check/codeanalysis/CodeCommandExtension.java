/*
 * Runs the "code" check command. handle reports the database type to telemetry and runs code
 * inside a CodeAnalysisTelemetryModel span. code keeps the licensed rules engines that are
 * enabled, runs each one, merges their results, and works out violation messages either from the
 * major and minor rule tolerances or from strict mode, filling the telemetry model along the way.
 * Violations are attached to the returned result as an exception rather than thrown, while
 * configuration errors are thrown. The package-private helpers filter, count and format result
 * items for those messages.
 */
package org.flywaydb.check.codeanalysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.CustomLog;

import org.flywaydb.check.CheckConfigurationExtension;
import org.flywaydb.check.changes.ChangesSource;
import org.flywaydb.check.utils.HtmlResultUtils;
import org.flywaydb.check.utils.RulesEngineUtils;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.TelemetrySpan;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.extensibility.Tier;
import org.flywaydb.core.internal.database.DatabaseType;
import org.flywaydb.core.internal.util.TelemetryUtils;
import org.flywaydb.exception.FlywayEngineMissingException;

@CustomLog
public class CodeCommandExtension implements CommandExtension {
    public static final String COMMAND = "code";

    @Override
    public boolean handlesCommand(String command) {
        return command.equals(COMMAND);
    }

    public boolean handlesParameter(String parameter) {
        return false;
    }

    @Override
    public OperationResult handle(String command, Configuration configuration, List<String> flags) throws FlywayException {
        FlywayTelemetryManager flywayTelemetryManager = TelemetryUtils.getTelemetryManager(configuration);
        // With no telemetry manager the notification is skipped, but the null manager is still
        // passed to the telemetry model below.
        if (flywayTelemetryManager != null) {
            DatabaseType databaseType = configuration.getDatabaseType();
            flywayTelemetryManager.notifyDatabaseChanged(databaseType != null ? databaseType.getName() : null,null, null);
        }
        return TelemetrySpan.trackSpan(new CodeAnalysisTelemetryModel(flywayTelemetryManager), telemetryModel -> code(configuration, telemetryModel));
    }

    private RulesEngineResult code(Configuration configuration, CodeAnalysisTelemetryModel telemetryModel) {
        try {
            List<RulesEngineResult> results = new ArrayList<>();
            CheckConfigurationExtension configurationExtension = configuration.getPluginRegister().getPlugin(CheckConfigurationExtension.class);
            List<RulesEngine> rulesEngines = configuration.getPluginRegister().getLicensedPlugins(RulesEngine.class, configuration);
            // SQLFluff and Regex engines are dropped, matched by case-insensitive name, when their
            // switch is off; any other engine is always kept.
            rulesEngines.removeIf(e -> e.getName().equalsIgnoreCase("SQLFluff") && !configurationExtension.isSqlfluffEnabled());
            rulesEngines.removeIf(e -> e.getName().equalsIgnoreCase("Regex") && !configurationExtension.isRegexEnabled());
            if (rulesEngines.isEmpty()) {
                throw new FlywayException("At least one code analysis Engine must be enabled to run 'check -code'");
            }
            // Legacy mode means at least one of the major or minor rule lists is non-empty; it
            // cannot be combined with strict mode.
            boolean legacyMode = (configurationExtension.getMajorRules() != null && configurationExtension.getMajorRules().length != 0) || (configurationExtension.getMinorRules() != null && configurationExtension.getMinorRules().length != 0);
            if (legacyMode && configurationExtension.getCode().isStrictMode()) {
                throw new FlywayException("Code analysis configuration for MajorRules/MinorRules is incompatible with Strict mode");
            }
            rulesEngines.forEach(rulesEngine -> {
                try {
                    RulesEngineResult rulesEngineResult = rulesEngine.run(configurationExtension, configuration);
                    // An engine is recorded only after run returns, so one that throws
                    // FlywayEngineMissingException is left out.
                    telemetryModel.enginesUsed.add(rulesEngine.getEngineType());
                    telemetryModel.setPassOnRegexMatchUsed(rulesEngine.isPassOnRegexMatchUsed());
                    // A null result is neither logged nor merged.
                    if (rulesEngineResult != null) {
                        HtmlResultUtils.logSummary("", getSummaryText(rulesEngineResult), rulesEngineResult, configuration);
                        results.add(rulesEngineResult);
                    }
                } catch (FlywayEngineMissingException e) {
                    // A missing engine is fatal only when it is the sole enabled engine; when
                    // there are several, it is logged and the rest still run.
                    if (rulesEngines.size() == 1) {
                        throw e;
                    } else {
                        LOG.info(e.getMessage());
                    }
                }
            });
            // The usage key follows the changes source, and anything other than MIGRATIONS selects
            // the schema-model key.
            LicenseGuard.submitPur(configuration, configurationExtension.getChangesSource() == ChangesSource.MIGRATIONS ? "migrations.check.code" : "schema-model.check.code", null);
            RulesEngineResult mergedResults = RulesEngineUtils.mergeResults(results);
            // Exception checks
            String majorException = throwOnViolation(mergedResults, configurationExtension.getMajorRules(), configurationExtension.getMajorTolerance(), "major", configuration);
            String minorException = throwOnViolation(mergedResults, configurationExtension.getMinorRules(), configurationExtension.getMinorTolerance(), "minor", configuration);
            // Strict mode ignores the rule lists and tolerances and flags every non-warning
            // violation.
            String violationException = configurationExtension.getCode().isStrictMode() ? throwOnViolationStrictMode(mergedResults, configuration) : null;

            mergedResults.setMajorViolationException(majorException);
            mergedResults.setMinorViolationException(minorException);
            mergedResults.setViolationException(violationException);

            // A tolerance of -1 disables failing on that class of violation, so only values of 0
            // or more count as enabled.
            telemetryModel.setFailOnMinorViolationsEnabled(configurationExtension.getMinorTolerance() > -1);
            telemetryModel.setFailOnMajorViolationsEnabled(configurationExtension.getMajorTolerance() > -1);
            telemetryModel.setStrictModeEnabled(configurationExtension.getCode().isStrictMode());

            // Distinct file paths are counted, so two items for a.sql count as one file, while
            // violations are summed over all items.
            int analyzedCount = (int)mergedResults.results.stream().map(item -> item.filepath).distinct().count();
            int violationsCount = mergedResults.results.stream().mapToInt(item -> item.violations.size()).sum();
            telemetryModel.setAnalyzedCount(analyzedCount);
            telemetryModel.setViolationsCount(violationsCount);
            // Rule lists are recorded only when failing on that class is enabled.
            if (telemetryModel.failOnMajorViolationsEnabled && configurationExtension.getMajorRules() != null) {
                telemetryModel.setMajorRulesConfigured(Arrays.asList(configurationExtension.getMajorRules()));
            }
            if (telemetryModel.failOnMinorViolationsEnabled && configurationExtension.getMinorRules() != null) {
                telemetryModel.setMinorRulesConfigured(Arrays.asList(configurationExtension.getMinorRules()));
            }
            telemetryModel.setSqlfluffEnabled(configurationExtension.isSqlfluffEnabled());
            telemetryModel.setRegexEnabled(configurationExtension.isRegexEnabled());

            // A strict-mode message takes precedence. Otherwise a major message becomes the
            // exception and a minor one is attached as suppressed, or the minor one becomes the
            // exception alone when there is no major message.
            FlywayException thrownException = null;
            if (mergedResults.getViolationException() != null) {
                // There can only be one of these exceptions (the Strict violation one)
                thrownException = new FlywayException(mergedResults.getViolationException());
            } else { // There can be both major and minor (Legacy)
                if (mergedResults.getMajorViolationException() != null) {
                    thrownException = new FlywayException(mergedResults.getMajorViolationException());
                }
                if (mergedResults.getMinorViolationException() != null) {
                    if (thrownException != null) {
                        thrownException.addSuppressed(new FlywayException(mergedResults.getMinorViolationException()));
                    } else {
                        thrownException = new FlywayException(mergedResults.getMinorViolationException());
                    }
                }
            }
            // The exception is stored on the result and the result is returned, so a violation
            // does not abort the command here.
            if (thrownException != null) {
                mergedResults.setException(thrownException);
            }
            return mergedResults;
        } catch (FlywayException e) {
            throw e;
        } catch (Exception e) {
            throw new FlywayException(e);
        }
    }

    private String throwOnViolation(RulesEngineResult rulesEngineResult, String[] rules, int tolerance, String label, Configuration configuration) {
        // Returns a message rather than throwing, and only when rules are given and the tolerance
        // is 0 or more; the license check runs only in that case. For rules {"R1"}, tolerance 1
        // and two R1 violations, 2 > 1 gives a message.
        if (rules != null && rules.length > 0 && tolerance > -1) {
            LicenseGuard.guard(configuration, Tier.PREMIUM, "flyway check -code (Fail on error)");
            List<RulesEngineResultItem> filteredResults
                    = getMatchedRulesEngineResultItems(rulesEngineResult.results, rules);
            if (getTotalViolations(filteredResults) > tolerance) {
                return "Code Analysis " + label + " tolerance exceeded:"
                        + System.lineSeparator()
                        + rulesEngineResultItemsToString(filteredResults);
            }
        }
        return null;
    }

    private String throwOnViolationStrictMode(RulesEngineResult rulesEngineResult, Configuration configuration) {
        // The license check runs before any filtering, so it applies whenever strict mode is on,
        // even with no violations.
        LicenseGuard.guard(configuration, Tier.PREMIUM, "flyway check -code Strict Mode");
        List<RulesEngineResultItem> filteredResults = getEngineResultItemsWithStrictMode(rulesEngineResult.results);
        if (!filteredResults.isEmpty()) {
            return "Code Analysis Violation(s) detected:" + System.lineSeparator() + rulesEngineResultItemsToString(filteredResults);
        }
        return null;
    }

    /**
     * Builds new items holding only violations whose code exactly equals one of the rules, and
     * drops items left with none. Null results give null, and missing or empty rules give an empty
     * list.
     */
    List<RulesEngineResultItem> getMatchedRulesEngineResultItems(Collection<? extends RulesEngineResultItem> results, String[] rules) {
        if (results == null) {
            return null;
        } else if (rules == null || rules.length == 0) {
            return Collections.emptyList();
        }
        return results.stream().map(item -> {
            List<RulesEngineViolation> filteredViolations = item.violations.stream()
                    .filter(v -> Arrays.stream(rules).anyMatch(r -> r.equals(v.code)))
                    .collect(Collectors.toList());
            return filteredViolations.isEmpty() ? null : new RulesEngineResultItem(item.filepath, filteredViolations);
        }).filter(Objects::nonNull).toList();
    }

    List<RulesEngineResultItem> getEngineResultItemsWithStrictMode(Collection<? extends RulesEngineResultItem> results) {
        if (results == null) {
            return Collections.emptyList();
        }
        return results.stream().map(item -> {
            List<RulesEngineViolation> filteredViolations = item.violations.stream()
                    .filter(v -> !v.warning)
                    .sorted(Comparator.<RulesEngineViolation>comparingInt(v -> v.line_no)
                            .thenComparing(v -> v.code))
                    .collect(Collectors.toList());
            return filteredViolations.isEmpty() ? null : new RulesEngineResultItem(item.filepath, filteredViolations);
        }).filter(Objects::nonNull).toList();
    }

    /**
     * Null counts as zero, so a null from getMatchedRulesEngineResultItems never exceeds a
     * tolerance.
     */
    int getTotalViolations(Collection<? extends RulesEngineResultItem> results) {
        if (results == null) {
            return 0;
        }
        return results.stream().mapToInt(r -> r.violations.size()).sum();
    }

    String rulesEngineResultItemsToString(Collection<? extends RulesEngineResultItem> results) {
        if (results == null) {
            return "";
        }
        return results.stream().map(r ->
                "Filepath: " + r.filepath + System.lineSeparator() + "Codes: " + r.violations.stream()
                        .map(v -> v.code + "(Line " + v.line_no + ")")
                        .collect(Collectors.joining(", "))
        ).collect(Collectors.joining(System.lineSeparator()));
    }

    private String getSummaryText(RulesEngineResult result) {
        // Counts result items as files and sums their violations, so items with 3 and 1 violations
        // give "Files with violations: 2 Violations: 4".
        int violationCount = result.results.stream().map(r -> r.violations.size()).reduce(0, Integer::sum);
        return "Files with violations: " + result.results.size() + "        Violations: " + violationCount;
    }
}

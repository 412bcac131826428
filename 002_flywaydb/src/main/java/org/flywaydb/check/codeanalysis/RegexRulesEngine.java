/*
 * Runs the regex rules against each migration in scope and collects the matches as violations with
 * 1-based line and column positions. run resolves the dialect, reads every rule file under the
 * rules location through readRules, keeps the rules for that dialect, and then checks each
 * migration file's full text with each kept rule. A migration with no violations gets no result
 * item. Each call to run also sets the flag that isPassOnRegexMatchUsed returns, so that method
 * reports on the last run only and returns false before the first.
 */
package org.flywaydb.check.codeanalysis;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.CustomLog;

import org.flywaydb.check.CheckConfigurationExtension;
import org.flywaydb.check.utils.RulesEngineUtils;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;

/**
 * Checks the migrations in scope against the rule files (*.rule) of the rules location. A rule file holds
 * "key = value" lines: code, description, regex, dialects (a comma-separated list of RulesEngineDialect
 * names; all dialects when absent) and passOnRegexMatch (true: a file breaks the rule when the regex does
 * not match it; false, the default: each match is a violation).
 */
@CustomLog
public class RegexRulesEngine implements RulesEngine {
    /**
     * Set at the start of each run from the rules kept for its dialect, before any migration is
     * read, so it is set even when no migration is in scope.
     */
    private boolean passOnRegexMatchUsed;

    /**
     * dialects holds trimmed, upper-cased names, and an empty list means the rule applies to every
     * dialect.
     */
    record Rule(String code, String description, Pattern regex, List<String> dialects, boolean passOnRegexMatch) {
    }

    @Override
    public String getName() {
        return "Regex";
    }

    @Override
    public String getEngineType() {
        return "regex";
    }

    @Override
    public boolean isPassOnRegexMatchUsed() {
        return passOnRegexMatchUsed;
    }

    @Override
    public RulesEngineResult run(CheckConfigurationExtension config, Configuration flywayConfig) {
        String dialect = RulesEngineUtils.getDialect(config, flywayConfig).name();
        // Only a leading "filesystem:" is stripped; any other text is taken as a plain file system
        // path. Rule dialects were upper-cased when read, so "oracle" in a rule file matches the
        // constant name ORACLE.
        List<Rule> rules = readRules(Path.of(config.getRulesLocation().replaceFirst("^filesystem:", ""))).stream()
                .filter(r -> r.dialects().isEmpty() || r.dialects().contains(dialect)).toList();
        passOnRegexMatchUsed = rules.stream().anyMatch(Rule::passOnRegexMatch);
        List<RulesEngineResultItem> items = new ArrayList<>();
        for (String migration : RulesEngineUtils.getMigrations(config, flywayConfig)) {
            String sql = read(Path.of(migration));
            List<RulesEngineViolation> violations = new ArrayList<>();
            for (Rule rule : rules) {
                Matcher matcher = rule.regex().matcher(sql);
                if (rule.passOnRegexMatch()) {
                    if (!matcher.find()) {
                        violations.add(new RulesEngineViolation(1, 1, rule.description(), rule.code(), false));
                    }
                } else {
                    // Every non-overlapping match is its own violation, so a file with three DROP
                    // TABLE statements gets three violations for one rule.
                    while (matcher.find()) {
                        // Searching from start-1 finds the newline that ends the previous line,
                        // and a match at index 0 gives -1+1=0. Example: in "CREATE TABLE pet (id
                        // INT);\nSELECT * FROM pet;\n  drop table pet;\n" the match "drop" starts
                        // at 48 and the previous newline is at 45. That gives lineStart 46 and
                        // column 48-46+1=3. Two newlines come before it, so the line is 3.
                        int lineStart = sql.lastIndexOf('\n', matcher.start() - 1) + 1;
                        int line = (int) sql.substring(0, matcher.start()).chars().filter(c -> c == '\n').count() + 1;
                        violations.add(new RulesEngineViolation(line, matcher.start() - lineStart + 1, rule.description(), rule.code(), false));
                    }
                }
            }
            // Only files with at least one violation are added, so a clean migration does not
            // appear in the result.
            if (!violations.isEmpty()) {
                items.add(new RulesEngineResultItem(migration, violations));
            }
        }
        return new RulesEngineResult(items);
    }

    /**
     * A missing location is not an error: it logs a warning and returns no rules, so run then
     * reports nothing. Files.walk also reaches subfolders, and sorting the paths fixes the rule
     * order and so the order of each file's violations.
     */
    static List<Rule> readRules(Path location) {
        if (!Files.isDirectory(location)) {
            LOG.warn("Regex rules location " + location.toAbsolutePath() + " not found: no Regex rules are checked");
            return List.of();
        }
        try (Stream<Path> files = Files.walk(location)) {
            List<Rule> rules = new ArrayList<>();
            for (Path file : files.filter(f -> f.toString().endsWith(".rule")).sorted().toList()) {
                Map<String, String> values = new HashMap<>();
                for (String line : Files.readAllLines(file)) {
                    // The line is split at the first '=' only, so a regex may itself contain '='.
                    // Key and value are trimmed, so leading or trailing spaces of a regex are
                    // lost. A line starting with '=', a line without '=', and a line starting with
                    // '#' are all skipped. A repeated key keeps its last value.
                    int separator = line.indexOf('=');
                    if (!line.isBlank() && !line.trim().startsWith("#") && separator > 0) {
                        values.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
                    }
                }
                // One incomplete rule file fails the whole read.
                if (!values.containsKey("code") || !values.containsKey("regex")) {
                    throw new FlywayException("Regex rule file " + file + " needs a code and a regex");
                }
                String dialects = values.getOrDefault("dialects", "");
                // A missing description falls back to the code. MULTILINE makes ^ and $ match at
                // every line boundary, so "^--" finds a comment at the start of any line.
                // Boolean.parseBoolean treats every value other than a case-insensitive "true" as
                // false.
                rules.add(new Rule(values.get("code"), values.getOrDefault("description", values.get("code")),
                                   Pattern.compile(values.get("regex"), Pattern.MULTILINE),
                                   dialects.isBlank() ? List.of() : Arrays.stream(dialects.split(",")).map(d -> d.trim().toUpperCase()).toList(),
                                   Boolean.parseBoolean(values.getOrDefault("passOnRegexMatch", "false"))));
            }
            return rules;
        } catch (IOException e) {
            throw new FlywayException("Unable to read the Regex rules in " + location + ": " + e.getMessage(), e);
        }
    }

    private static String read(Path file) {
        try {
            // Files.readString decodes UTF-8, and a malformed file raises an IOException that is
            // wrapped below.
            return Files.readString(file);
        } catch (IOException e) {
            throw new FlywayException("Unable to read " + file + ": " + e.getMessage(), e);
        }
    }
}

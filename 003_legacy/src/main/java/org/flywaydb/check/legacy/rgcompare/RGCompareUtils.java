/*
 * Runs the external rgcompare command-line tool as a child process and turns what it prints into
 * Flyway results: live-database snapshots, snapshot comparisons, the tool version and the list of
 * supported engines. Each public entry point builds its arguments from the JDBC URL, credentials,
 * schemas and filter or ignore-rules files resolved against the configuration. It then goes
 * through runEngineToTemporaryFile, which launches the tool with stdout and stderr redirected to
 * files and logs the debug and progress records it parses from stderr. A non-zero exit becomes a
 * FlywayRGCompareException built from the parsed error records. The timestamped log paths are
 * fixed once per class load and shared by every call, and the engine list is cached in a static
 * field.
 */
package org.flywaydb.check.legacy.rgcompare;

import static org.flywaydb.core.internal.configuration.ConfigUtils.getFilenameWithWorkingDirectory;
import static org.flywaydb.core.internal.util.StringUtils.hasText;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.flywaydb.check.legacy.exception.FlywayRGCompareException;
import org.flywaydb.compare.rg.exception.RGCompareException;
import org.flywaydb.compare.rg.models.RGCompareDebug;
import org.flywaydb.compare.rg.models.RGCompareEngineName;
import org.flywaydb.compare.rg.models.RGCompareError;
import org.flywaydb.compare.rg.utils.RGCompareDefaultFileUtils;
import org.flywaydb.compare.rg.utils.RGCompareOptionUtils;
import org.flywaydb.compare.rg.utils.RGCompareProcessRunner;
import org.flywaydb.comparison.core.config.RedgateCompareConfigurationExtension;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.api.logging.ProgressBar;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.util.FileUtils;
import org.flywaydb.core.internal.util.JsonUtils;

public class RGCompareUtils {
    private static final Log LOG = LogFactory.getLog(RGCompareUtils.class);
    /**
     * Computed once at class load, so every invocation in this JVM writes to the same two log file
     * names.
     */
    private static final String TIMESTAMP = getTimestamp();
    private static final String[] EMPTY_ARRAY = new String[0];
    private static final Pattern ENGINE_PATTERN = Pattern.compile("jdbc(:(p6spy|jtds))?:(?<engine>\\w+):");
    /**
     * There is no per-call suffix, so each runEngine call overwrites the output left by the
     * previous one.
     */
    private static final String FILE_RGCOMPARE_OUT_LOG = System.getProperty("java.io.tmpdir") + "/rgcompare-out-" + TIMESTAMP + ".log";
    private static final String FILE_RGCOMPARE_ERROR_LOG = System.getProperty("java.io.tmpdir") + "/rgcompare-error-" + TIMESTAMP + ".log";
    /**
     * Empty means not yet loaded; getSupportedEngines fills it on first use.
     */
    private static List<String> supportedEngines = new ArrayList<>();

    /**
     * Builds a model-live command with the URL as the first positional argument. Optional
     * credentials, Oracle-only schema and ignore-rules options, and engine-specific options
     * follow. With a jsonPath the snapshot is written to that file and null is returned; without
     * one, the captured stdout text is returned.
     */
    public static String generateSnapshot(ResolvedEnvironment environment,
                                          String[] schemas,
                                          String ignoreRulesFile,
                                          String jsonPath,
                                          Configuration configuration) {
        try {
            List<String> args = new ArrayList<>(Collections.singletonList(environment.getUrl()));
            if (hasText(environment.getUser())) {
                args.add("--username");
                args.add(environment.getUser());
            }
            if (hasText(environment.getPassword())) {
                args.add("--password");
                args.add(environment.getPassword());
            }

            // A URL the pattern does not match gives an empty engine name.
            RGCompareEngineName engineName = new RGCompareEngineName(getEngineFromUrl(environment.getUrl()));

            args.addAll(getSnapshotOptions(environment.getUrl(), schemas, ignoreRulesFile));
            args.addAll(RGCompareOptionUtils.getOptions(RGCompareOptionUtils.getOptionsModel(engineName, configuration)));

            if (jsonPath != null) {
                runEngineToTemporaryFile("model-live", jsonPath, args.toArray(EMPTY_ARRAY));
                return null;
            } else {
                return runEngine("model-live", args.toArray(EMPTY_ARRAY));
            }

        } catch (Exception e) {
            throw new FlywayException(e);
        }
    }

    //returns the version that is jsonified in versionJson
    public static String getRGCompareVersion() {
        // A FlywayException from running the tool is reported as "not installed". A
        // NullPointerException while reading the versionNumber field is reported as "not
        // compatible".
        try {
            String versionJson = runEngine("version");
            return JsonUtils.getFromJson(versionJson, "versionNumber");
        }
        catch (FlywayException fe){
            return "not installed";
        }
        catch (NullPointerException npe) {
            return "not compatible";
        }
    }

    /**
     * Options are produced only for Oracle URLs with at least one schema, e.g. {"HR","SALES"}
     * gives "--option", "schemas=HR,SALES". The ignore-rules option is only considered inside that
     * case.
     */
    static List<String> getSnapshotOptions(String url, String[] schemas, String ignoreRules) {
        List<String> options = new ArrayList<>();

        if (url.contains(":oracle:") && schemas.length > 0) {
            options.add("--option");
            options.add("schemas=" + String.join(",", schemas));

            if (hasText(ignoreRules)) {
                options.add("--option");
                File ignoreFileObject = new File(ignoreRules);
                String fullPath;
                try {
                    // The canonical path resolves relative segments and links; if that fails with
                    // an IOException, the absolute path is used instead.
                    fullPath = ignoreFileObject.getCanonicalPath();
                } catch (IOException e) {
                    fullPath = ignoreFileObject.getAbsolutePath();
                }
                options.add("ignore_rules_file=" + fullPath);
            }
        }

        return options;
    }

    /**
     * Runs the tool with stdout sent to the shared output log and returns that file's contents, or
     * "" if the file does not exist.
     */
    private static String runEngine(String operation, String... args) {
        File outFile = runEngineToTemporaryFile(operation, FILE_RGCOMPARE_OUT_LOG, args);

        String result = "";
        try {
            if (outFile.exists()) {
                result = Files.readString(outFile.toPath());
            }
            return result;
        } catch (Exception e) {
            throw new FlywayException(e);
        }

    }

    private static File runEngineToTemporaryFile(String operation, String outputPath, String... args) {
        try {
            // The command line is: tool path, operation, the EULA flag and JSON output format,
            // then the caller's arguments, with --debug appended last when debug logging is on.
            List<String> command = new ArrayList<>(Arrays.asList(RGCompareProcessRunner.getRgComparePath(), operation, "--IAgreeToTheEula", "--output", "json"));
            command.addAll(Arrays.asList(args));

            if (LOG.isDebugEnabled()) {
                command.add("--debug");
            }
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.environment().put("RGCOMPARE_CALLER", "FlywayEngine");
            // The command is logged through MaskUtils rather than verbatim because the arguments
            // may include a password.
            LOG.debug("Executing " + String.join(" ", MaskUtils.maskCommand(command)));

            File errorFile = new File(FILE_RGCOMPARE_ERROR_LOG);
            File outFile = new File(outputPath);
            FileUtils.createDirIfNotExists(outFile);

            // Both files, including a caller-supplied jsonPath, are scheduled for deletion when
            // the JVM exits.
            errorFile.deleteOnExit();
            outFile.deleteOnExit();

            // Redirecting to files rather than pipes means waitFor cannot block on a full, unread
            // pipe buffer.
            builder.redirectError(errorFile);
            builder.redirectOutput(outFile);
            Process process = builder.start();
            boolean errored = process.waitFor() != 0;

            String stdErr = "";
            if (errorFile.exists()) {
                stdErr = new String(Files.readAllBytes(errorFile.toPath()), StandardCharsets.UTF_8);
            }

            List<RGCompareError> error = new ArrayList<>();
            List<RGCompareDebug> debug = new ArrayList<>();
            List<ProgressBar> progressBar = new ArrayList<>();

            // Stderr is parsed before the exit status is acted on, so progress and debug records
            // are still logged for a failed run.
            parseRGCompareStdErr(stdErr, debug, error, progressBar);

            if (!progressBar.isEmpty()) {
                printProgressBar(progressBar, errored);
            }

            printDebug(debug);

            if (errored) {
                throw getRGCompareException(error);
            }

            return outFile;

        } catch (FlywayException e) {
            throw e;
        } catch (Exception e) {
            throw new FlywayException(e);
        }

    }

    /**
     * Treats each stderr line as one JSON object and classifies it by key substring, checking
     * debug, then error, then progress. A line matching none of them, or failing to parse, is
     * silently dropped.
     */
    private static void parseRGCompareStdErr(String stdErr, List<RGCompareDebug> debug, List<RGCompareError> error, List<ProgressBar> progressBar) {
        if (hasText(stdErr)) {
            String[] jsonBlocks = stdErr.split("\n");

            for (String jsonBlock : jsonBlocks) {
                try {
                    if (jsonBlock.contains("\"debug\":")) {
                        debug.add(JsonUtils.parseJson(jsonBlock, RGCompareDebug.class));
                    } else if (jsonBlock.contains("\"error\":")) {
                        error.add(JsonUtils.parseJson(jsonBlock, RGCompareError.class));
                    } else if (jsonBlock.contains("\"progress\":")) {
                        progressBar.add(JsonUtils.parseJson(jsonBlock, ProgressBar.class));
                    }
                } catch (Exception ignored) {
                }

            }

        }
    }

    private static void printProgressBar(List<ProgressBar> progressBars, boolean errored) {
        // For a successful run where no record reached 100 percent, a final 100% "Done" entry is
        // appended to the caller's list. Records are then logged in ascending percent order, each
        // ending in a carriage return.
        if (!errored && progressBars.stream().noneMatch(p -> p.progress().percent() == 100)) {
            progressBars.add(new ProgressBar(new ProgressBar.Progress(100, "Done")));
        }
        progressBars.stream().sorted(Comparator.comparingInt(o -> o.progress().percent()))
                .forEach(p -> LOG.info(p + "\r"));
    }

    private static void printDebug(List<RGCompareDebug> debugs) {
        debugs.forEach(d -> LOG.debug(d.toString()));
    }

    /**
     * With several errors, each becomes a suppressed exception on a cause-less wrapper. A single
     * error becomes the cause. With none, a bare exception is returned, so a failed exit is still
     * reported.
     */
    private static FlywayRGCompareException getRGCompareException(List<RGCompareError> errors) {
        if (errors.size() > 1) {
            FlywayRGCompareException exception = new FlywayRGCompareException();
            errors.forEach(e -> exception.addSuppressed(new RGCompareException(e)));
            return exception;
        } else if (errors.size() == 1) {
            return new FlywayRGCompareException(new RGCompareException(errors.get(0)));
        }

        return new FlywayRGCompareException();
    }

    public static List<String> getSupportedEngines() {
        // cached so the engine is only queried once
        if (supportedEngines.isEmpty()) {
            try {
                // The list-engines output is parsed as a JSON list and "jtds" is appended. If the
                // parsed list and therefore the cache stays empty, the tool would be queried again
                // next time, but adding jtds prevents that.
                supportedEngines = JsonUtils.toList(runEngine("list-engines"));
                supportedEngines.add("jtds");
            } catch (Exception e) {
                throw new FlywayException(e);
            }
        }
        return supportedEngines;
    }

    private static String getEngineFromUrl(String url) {
        Matcher matcher = ENGINE_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("engine");
        }
        return "";
    }

    /**
     * Reads the top-level "database-engine" field from the snapshot JSON file.
     */
    public static String getEngineFromSnapshot(String snapshotFilename) {
        return JsonUtils.getFromJson(FileUtils.readAsString(Paths.get(snapshotFilename)), "database-engine");
    }

    public static String getCompareResult(String sourceFilename,
                                          String targetFilename,
                                          String configuredFilterFile,
                                          Configuration flywayConfiguration) {
        // Source and target snapshot files are the two positional arguments. The engine is taken
        // from the source snapshot alone, and a missing value becomes "".
        List<String> args = new ArrayList<>(Arrays.asList(sourceFilename, targetFilename));

        String engine = Optional.ofNullable(getEngineFromSnapshot(sourceFilename)).orElse("");
        String filterFile = getFilterFile(flywayConfiguration, configuredFilterFile, engine);

        args.addAll(getCompareOptions(engine, flywayConfiguration.getSchemas(), filterFile));
        args.addAll(RGCompareOptionUtils.getOptions(RGCompareOptionUtils.getOptionsModel(new RGCompareEngineName(engine), flywayConfiguration)));

        try {
            return runEngine("compare", args.toArray(EMPTY_ARRAY));
        } catch (FlywayException e) {
            throw e;
        } catch (Exception e) {
            throw new FlywayException(e);
        }
    }

    /**
     * Chooses the filter file with this precedence: an explicitly configured file, then the
     * engine-specific or general plugin setting, then a default-file search. Oracle and SQL Server
     * use Filter.scpf as the default name; every other engine uses filter.rgf.
     */
    static String getFilterFile(Configuration flywayConfiguration, String configuredFilterFile, String engine) {
        String filterFileDefaultName;
        switch (engine) {
            case "oracle" -> filterFileDefaultName = "Filter.scpf";
            case "sqlserver" -> filterFileDefaultName = "Filter.scpf";
            default -> filterFileDefaultName = "filter.rgf";
        }

        RedgateCompareConfigurationExtension redgateCompareConfig = flywayConfiguration.getPluginRegister().getPlugin(RedgateCompareConfigurationExtension.class);

        String filterFile;
        if (hasText(configuredFilterFile)) {
            filterFile = configuredFilterFile;
        } else {
            filterFile = switch (engine) {
                case "oracle" -> redgateCompareConfig.getOracle().getFilterFile();
                case "sqlserver" -> redgateCompareConfig.getSqlserver().getFilterFile();
                default -> redgateCompareConfig.getFilterFile();
            };
        }

        if (hasText(filterFile)) {
            String filterFileWithWorkingDirectory = getFilenameWithWorkingDirectory(filterFile, flywayConfiguration);
            // A value equal to the default name is used only if it exists under the working
            // directory. Otherwise the method warns and returns null, so no filter option is
            // added, e.g. a missing "filter.rgf" for postgresql gives null.
            if (filterFile.equals(filterFileDefaultName)) {
                if (new File(filterFileWithWorkingDirectory).exists()) {
                    return filterFileWithWorkingDirectory;
                } else {
                    LOG.warn("The default filter file doesn't exist. This configuration will be ignored");
                    return null;
                }
            }
            return filterFileWithWorkingDirectory;
        }

        return RGCompareDefaultFileUtils.findDefaultFile(flywayConfiguration, filterFileDefaultName);
    }


    /**
     * For Oracle with schemas, the same list is used for both sides, e.g. {"HR"} gives
     * source_schemas=HR and target_schemas=HR.
     */
    static List<String> getCompareOptions(String engine, String[] schemas, String filterFile) {
        List<String> options = new ArrayList<>();

        if (engine.contains("oracle") && schemas.length > 0) {
            options.add("--option");
            options.add("source_schemas=" + String.join(",", schemas));
            options.add("--option");
            options.add("target_schemas=" + String.join(",", schemas));
        }

        if (hasText(filterFile)) {
            File filterFileObject = new File(filterFile);
            String pathedFilterFile;
            try {
                pathedFilterFile = filterFileObject.getCanonicalPath();
            } catch (IOException e) {
                pathedFilterFile = filterFileObject.getAbsolutePath();
            }
            options.add("--option");
            // The option key differs by engine: filter_file for Oracle and filter-file for all
            // others, e.g. "filter-file=/work/filter.rgf".
            options.add((engine.contains("oracle") ? "filter_file" : "filter-file") + "=" + pathedFilterFile);
        }

        return options;
    }

    /**
     * Resolves the Oracle ignore-rules file from the plugin configuration, falling back to
     * searching for IgnoreRules.scpf. A configured value equal to that default name is kept only
     * if the file exists; otherwise it warns and returns null.
     */
    public static String getIgnoreRulesFile(Configuration conf) {
        RedgateCompareConfigurationExtension extension = conf.getPluginRegister()
                .getPlugin(RedgateCompareConfigurationExtension.class);
        if (extension != null && extension.getOracle() != null) {
            String filename = extension.getOracle().getIgnoreRulesFile();
            if (hasText(filename)) {
                String ignoreRulesFileWithWorkingDirectory = getFilenameWithWorkingDirectory(filename, conf);
                if (filename.equals("IgnoreRules.scpf")) {
                    if (new File(ignoreRulesFileWithWorkingDirectory).exists()) {
                        return ignoreRulesFileWithWorkingDirectory;
                    } else {
                        LOG.warn("The default ignore rules file doesn't exist. This configuration will be ignored");
                        return null;
                    }
                }
                return ignoreRulesFileWithWorkingDirectory;
            }
        }

        return RGCompareDefaultFileUtils.findDefaultFile(conf, "IgnoreRules.scpf");
    }

    private static String getTimestamp() {
        // Colons are replaced so the value can be used in file names, e.g. 09:03:07.123 becomes
        // "09-03-07". LocalTime omits zero seconds, so 09:03:00 becomes "09-03".
        return LocalDateTime.now().toLocalTime().withNano(0).toString().replace(":", "-");

    }
}

/*
 * Holds the settings of the check command: the database being checked, the build target given as a
 * URL, an environment or snapshot files, the code-analysis rules and tolerances, and the drift
 * flag. Each setting has a property key under the lower-cased command prefix.
 * getConfigurationParameterFromEnvironmentVariable translates environment variable names into
 * those keys. validate checks the flags passed to it against the build-target fields and throws
 * before a drift or changes report runs without a target. Some getters fill in a default when
 * their field is unset, notably getRulesLocation and getChangesSource.
 */
package org.flywaydb.check;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import org.flywaydb.check.changes.ChangesSource;
import org.flywaydb.check.codeanalysis.CodeAnalysisScope;
import org.flywaydb.check.codeanalysis.CodeOptionsModel;
import org.flywaydb.check.codeanalysis.RulesEngineDialect;
import org.flywaydb.check.exception.CheckMissingBuildTargetException;
import org.flywaydb.core.extensibility.ConfigurationExtension;
import org.flywaydb.core.internal.util.ClassUtils;
import org.flywaydb.core.internal.util.StringUtils;

/**
 * Configuration extension for the check command.
 */
public class CheckConfigurationExtension implements ConfigurationExtension {

    /**
     * Lower-cased, this word is both the namespace and the middle of the property prefix, so every
     * key below reads flyway.check. followed by its own name.
     */
    private static final String COMMAND = "CHECK";
    /**
     * Ends in a dot so each constant only appends its key; for example COMPARE_BUILD_URL becomes
     * flyway.check.buildUrl and COMPARE_FAIL_ON_DRIFT becomes flyway.check.failOnDrift.
     */
    private static final String PROPERTY_PREFIX = "flyway." + COMMAND.toLowerCase() + ".";

    public static final String COMPARE_URL = PROPERTY_PREFIX + "url";
    public static final String COMPARE_USER = PROPERTY_PREFIX + "user";
    public static final String COMPARE_PASSWORD = PROPERTY_PREFIX + "password";

    public static final String COMPARE_BUILD_URL = PROPERTY_PREFIX + "buildUrl";
    public static final String COMPARE_BUILD_USER = PROPERTY_PREFIX + "buildUser";
    public static final String COMPARE_BUILD_PASSWORD = PROPERTY_PREFIX + "buildPassword";
    public static final String COMPARE_BUILD_ENVIRONMENT = PROPERTY_PREFIX + "buildEnvironment";
    public static final String COMPARE_NEXT_SNAPSHOT = PROPERTY_PREFIX + "nextSnapshot";
    public static final String COMPARE_DEPLOYED_SNAPSHOT = PROPERTY_PREFIX + "deployedSnapshot";
    public static final String COMPARE_APPLIED_MIGRATIONS = PROPERTY_PREFIX + "appliedMigrations";
    public static final String COMPARE_FILTER_FILE = PROPERTY_PREFIX + "filterFile";
    
    public static final String COMPARE_MAJOR_RULES = PROPERTY_PREFIX + "majorRules";
    public static final String COMPARE_MINOR_RULES = PROPERTY_PREFIX + "minorRules";
    public static final String COMPARE_MAJOR_TOLERANCE = PROPERTY_PREFIX + "majorTolerance";
    public static final String COMPARE_MINOR_TOLERANCE = PROPERTY_PREFIX + "minorTolerance";
    public static final String COMPARE_RULES_LOCATION = PROPERTY_PREFIX + "rulesLocation";
    public static final String COMPARE_RULES_DIALECT = PROPERTY_PREFIX + "rulesDialect";
    public static final String COMPARE_RULES_CONFIG = PROPERTY_PREFIX + "rulesConfig";
    public static final String COMPARE_CODE_SCOPE = PROPERTY_PREFIX + "scope";
    public static final String COMPARE_CODE_ANALYSIS_SQLFLUFF_ENABLED = PROPERTY_PREFIX + "sqlfluffEnabled";
    public static final String COMPARE_CODE_ANALYSIS_REGEX_ENABLED = PROPERTY_PREFIX + "regexEnabled";
    public static final String COMPARE_CHANGES_SOURCE = PROPERTY_PREFIX + "changesSource";
    
    public static final String COMPARE_FAIL_ON_DRIFT = PROPERTY_PREFIX + "failOnDrift";
    
    public static final String DEFAULT_RULES_FOLDER_NAME = "rules";
    /**
     * Computed once when the class loads, as the rules folder inside the install directory that
     * ClassUtils reports for this class; whether that folder exists is checked later, at each
     * getRulesLocation call.
     */
    public static final String DEFAULT_RULES_LOCATION =
            Paths.get(ClassUtils.getInstallDir(CheckConfigurationExtension.class), DEFAULT_RULES_FOLDER_NAME)
                 .toString();

    private String url;
    private String user;
    private String password;

    /**
     * Any one of buildUrl, buildEnvironment or the matching snapshot path satisfies validate as
     * the build target for the drift or changes flag.
     */
    private String buildUrl;
    private String buildUser;
    private String buildPassword;
    private String buildEnvironment;
    private String nextSnapshot;
    private String deployedSnapshot;
    private String[] appliedMigrations;
    private String filterFile;
    
    private String[] majorRules;
    private String[] minorRules;
    /**
     * Starts at -1 rather than 0 until setMajorTolerance stores a value; the setter accepts any
     * int without a range check, and minorTolerance below behaves the same way.
     */
    private int majorTolerance = -1;
    private int minorTolerance = -1;
    /**
     * Left null unless set; getRulesLocation substitutes a default instead of returning null or an
     * empty string.
     */
    private String rulesLocation;
    private RulesEngineDialect rulesDialect;
    private String rulesConfig;
    private CodeAnalysisScope scope = CodeAnalysisScope.DEFAULT;
    /**
     * Both analysis engines start enabled and stay enabled unless their setters turn them off.
     */
    private boolean sqlfluffEnabled = true;
    private boolean regexEnabled = true;
    /**
     * Created once per extension and never replaced, since there is no setter; getCode hands out
     * this same instance, so changes made through it are seen by every later caller.
     */
    private final CodeOptionsModel code = new CodeOptionsModel();
    /**
     * May stay null; getChangesSource turns null into MIGRATIONS without writing it back.
     */
    private ChangesSource changesSource;
    private String[] deployedSnapshotSchemas;
    private String[] nextSnapshotSchemas;
    private boolean deployedSnapshotFromService = false;
    
    /**
     * Off by default, and only setFailOnDrift changes it.
     */
    private boolean failOnDrift = false;

    @Override
    public String getNamespace() {
        // Returns "check", the same word that PROPERTY_PREFIX embeds, so the namespace and the
        // property keys agree.
        return COMMAND.toLowerCase();
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        // Maps each known variable name to its property key; for example,
        // FLYWAY_PLUGINS_CHECK_BUILD_URL gives flyway.check.buildUrl. Matching is exact and
        // case-sensitive, and a null name makes the String switch throw NullPointerException.
        switch (environmentVariable) {
            case "FLYWAY_PLUGINS_CHECK_URL":
                return COMPARE_URL;
            case "FLYWAY_PLUGINS_CHECK_USER":
                return COMPARE_USER;
            case "FLYWAY_PLUGINS_CHECK_PASSWORD":
                return COMPARE_PASSWORD;
            case "FLYWAY_PLUGINS_CHECK_BUILD_URL":
                return COMPARE_BUILD_URL;
            case "FLYWAY_PLUGINS_CHECK_BUILD_USER":
                return COMPARE_BUILD_USER;
            case "FLYWAY_PLUGINS_CHECK_BUILD_PASSWORD":
                return COMPARE_BUILD_PASSWORD;
            case "FLYWAY_PLUGINS_CHECK_BUILD_ENVIRONMENT":
                return COMPARE_BUILD_ENVIRONMENT;
            case "FLYWAY_PLUGINS_CHECK_NEXT_SNAPSHOT":
                return COMPARE_NEXT_SNAPSHOT;
            case "FLYWAY_PLUGINS_CHECK_DEPLOYED_SNAPSHOT":
                return COMPARE_DEPLOYED_SNAPSHOT;
            case "FLYWAY_PLUGINS_CHECK_APPLIED_MIGRATIONS":
                return COMPARE_APPLIED_MIGRATIONS;
            case "FLYWAY_PLUGINS_CHECK_FILTER_FILE":
                return COMPARE_FILTER_FILE;
            case "FLYWAY_PLUGINS_CHECK_MAJOR_RULES":
                return COMPARE_MAJOR_RULES;
            case "FLYWAY_PLUGINS_CHECK_MINOR_RULES":
                return COMPARE_MINOR_RULES;
            case "FLYWAY_PLUGINS_CHECK_MAJOR_TOLERANCE":
                return COMPARE_MAJOR_TOLERANCE;
            case "FLYWAY_PLUGINS_CHECK_MINOR_TOLERANCE":
                return COMPARE_MINOR_TOLERANCE;
            case "FLYWAY_PLUGINS_CHECK_RULES_LOCATION":
                return COMPARE_RULES_LOCATION;
            case "FLYWAY_PLUGINS_CHECK_RULES_DIALECT":
                return COMPARE_RULES_DIALECT;
            case "FLYWAY_PLUGINS_CHECK_FAIL_ON_DRIFT":
                return COMPARE_FAIL_ON_DRIFT;
            // Any other name gets null, including names for settings that have a key but no case
            // here, such as rulesConfig, scope, sqlfluffEnabled or changesSource.
            default:
                return null;
        }
    }

    /**
     * Validates the parameters used for the check command.
     */
    public void validate(List<String> flags) {
        // Drift needs a deployed side to compare against, so it requires that at least one of
        // buildUrl, buildEnvironment or deployedSnapshot passes StringUtils.hasText. For example,
        // with the DRIFT flag, null buildUrl and buildEnvironment and a deployedSnapshot path set,
        // noneMatch is false and nothing is thrown.
        if (flags.contains(CheckCommandExtension.DRIFT) 
            && Stream.of(buildUrl, buildEnvironment, deployedSnapshot).noneMatch(StringUtils::hasText)) {
            throw new CheckMissingBuildTargetException(COMMAND.toLowerCase() + " requires a "
                                                               + COMPARE_BUILD_ENVIRONMENT
                                                               + " or a "
                                                               + COMPARE_DEPLOYED_SNAPSHOT
                                                               + " when " + CheckCommandExtension.DRIFT
                                                               + " is being used");
        }

        // Same test for changes, but with nextSnapshot in place of deployedSnapshot. Both checks
        // run in order, so when both flags are present and both fail, the drift message is the one
        // thrown.
        if (flags.contains(CheckCommandExtension.CHANGES) 
            && Stream.of(buildUrl, buildEnvironment, nextSnapshot).noneMatch(StringUtils::hasText)) {
            throw new CheckMissingBuildTargetException(COMMAND.toLowerCase() + " requires a "
                                                               + COMPARE_BUILD_ENVIRONMENT 
                                                               + " or a " + COMPARE_NEXT_SNAPSHOT
                                                               + " when " + CheckCommandExtension.CHANGES
                                                               + " is being used");
        }
    }

    /**
     * Determines the location where a set of default rules files are located from which the engine
     * may load the rules set.
     * Current default:
     *      - <Flyway_Install_Dir>/rules
     *      - rules (if the option above doesn't exist)
     * @return a location pattern for the rules engine
     */
    public String getRulesLocation() {
        // An explicit location is returned exactly as given, without checking that it exists.
        if (!StringUtils.hasText(rulesLocation)) {
            // The default folder is probed on every call. If the install directory has no rules
            // folder, the bare relative name rules is returned instead of an absolute path.
            if (new File(DEFAULT_RULES_LOCATION).exists()) {
                return new File(DEFAULT_RULES_LOCATION).getAbsolutePath();
            }
            return DEFAULT_RULES_FOLDER_NAME;
        }
        return rulesLocation;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getBuildUrl() {
        return buildUrl;
    }

    public String getBuildUser() {
        return buildUser;
    }

    public String getBuildPassword() {
        return buildPassword;
    }

    public String getBuildEnvironment() {
        return buildEnvironment;
    }

    public String getNextSnapshot() {
        return nextSnapshot;
    }

    public String getDeployedSnapshot() {
        return deployedSnapshot;
    }

    /**
     * Returns the stored array itself, so callers share it with this object; the same holds for
     * the other array getters and setters.
     */
    public String[] getAppliedMigrations() {
        return appliedMigrations;
    }

    public String getFilterFile() {
        return filterFile;
    }

    public String[] getMajorRules() {
        return majorRules;
    }

    public String[] getMinorRules() {
        return minorRules;
    }

    public int getMajorTolerance() {
        return majorTolerance;
    }

    public int getMinorTolerance() {
        return minorTolerance;
    }

    public RulesEngineDialect getRulesDialect() {
        return rulesDialect;
    }

    public boolean isFailOnDrift() {
        return failOnDrift;
    }

    public String getRulesConfig() {
        return rulesConfig;
    }

    public CodeAnalysisScope getScope() {
        return scope;
    }

    public boolean isSqlfluffEnabled() {
        return sqlfluffEnabled;
    }

    public boolean isRegexEnabled() {
        return regexEnabled;
    }

    public CodeOptionsModel getCode() {
        return code;
    }

    /**
     * MIGRATIONS unless set.
     */
    public ChangesSource getChangesSource() {
        return changesSource != null ? changesSource : ChangesSource.MIGRATIONS;
    }

    public String[] getDeployedSnapshotSchemas() {
        return deployedSnapshotSchemas;
    }

    public String[] getNextSnapshotSchemas() {
        return nextSnapshotSchemas;
    }

    public boolean isDeployedSnapshotFromService() {
        return deployedSnapshotFromService;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setBuildUrl(String buildUrl) {
        this.buildUrl = buildUrl;
    }

    public void setBuildUser(String buildUser) {
        this.buildUser = buildUser;
    }

    public void setBuildPassword(String buildPassword) {
        this.buildPassword = buildPassword;
    }

    public void setBuildEnvironment(String buildEnvironment) {
        this.buildEnvironment = buildEnvironment;
    }

    public void setNextSnapshot(String nextSnapshot) {
        this.nextSnapshot = nextSnapshot;
    }

    public void setDeployedSnapshot(String deployedSnapshot) {
        this.deployedSnapshot = deployedSnapshot;
    }

    public void setAppliedMigrations(String[] appliedMigrations) {
        this.appliedMigrations = appliedMigrations;
    }

    public void setFilterFile(String filterFile) {
        this.filterFile = filterFile;
    }

    public void setMajorRules(String[] majorRules) {
        this.majorRules = majorRules;
    }

    public void setMinorRules(String[] minorRules) {
        this.minorRules = minorRules;
    }

    public void setMajorTolerance(int majorTolerance) {
        this.majorTolerance = majorTolerance;
    }

    public void setMinorTolerance(int minorTolerance) {
        this.minorTolerance = minorTolerance;
    }

    public void setRulesLocation(String rulesLocation) {
        this.rulesLocation = rulesLocation;
    }

    public void setRulesDialect(RulesEngineDialect rulesDialect) {
        this.rulesDialect = rulesDialect;
    }

    public void setFailOnDrift(boolean failOnDrift) {
        this.failOnDrift = failOnDrift;
    }

    public void setRulesConfig(String rulesConfig) {
        this.rulesConfig = rulesConfig;
    }

    public void setScope(CodeAnalysisScope scope) {
        this.scope = scope;
    }

    public void setSqlfluffEnabled(boolean sqlfluffEnabled) {
        this.sqlfluffEnabled = sqlfluffEnabled;
    }

    public void setRegexEnabled(boolean regexEnabled) {
        this.regexEnabled = regexEnabled;
    }

    public void setChangesSource(ChangesSource changesSource) {
        this.changesSource = changesSource;
    }

    public void setDeployedSnapshotSchemas(String[] deployedSnapshotSchemas) {
        this.deployedSnapshotSchemas = deployedSnapshotSchemas;
    }

    public void setNextSnapshotSchemas(String[] nextSnapshotSchemas) {
        this.nextSnapshotSchemas = nextSnapshotSchemas;
    }

    public void setDeployedSnapshotFromService(boolean deployedSnapshotFromService) {
        this.deployedSnapshotFromService = deployedSnapshotFromService;
    }

    /**
     * Keeps a fetched snapshot in a temporary file, which the deployed snapshot then names.
     */
    public void setDeployedSnapshot(InputStream snapshot) throws IOException {
        // Each call creates a new, uniquely named file in the default temp directory, so an
        // earlier snapshot file is not overwritten and stays on disk until exit.
        Path snapshotFile = Files.createTempFile("flyway-deployed-snapshot", ".json");
        // Registered before the copy, so cleanup is still scheduled if the copy fails;
        // deleteOnExit acts only when the JVM terminates normally.
        snapshotFile.toFile().deleteOnExit();
        // REPLACE_EXISTING is needed because createTempFile has already created the empty file,
        // and without it Files.copy would throw FileAlreadyExistsException. The stream is read to
        // its end but not closed here.
        Files.copy(snapshot, snapshotFile, StandardCopyOption.REPLACE_EXISTING);
        // Assigned only after a successful copy, so if an IOException is thrown, deployedSnapshot
        // keeps its previous value.
        this.deployedSnapshot = snapshotFile.toString();
    }
}

// Stand-in for the host's configuration: settings, environments and the plug-in register.
package org.flywaydb.core.api.configuration;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.sql.DataSource;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.pattern.ValidatePattern;
import org.flywaydb.core.extensibility.ConfigurationExtension;
import org.flywaydb.core.internal.configuration.models.ConfigurationModel;
import org.flywaydb.core.internal.configuration.models.EnvironmentModel;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerMode;
import org.flywaydb.core.internal.database.DatabaseType;
import org.flywaydb.core.internal.database.DatabaseTypeRegister;
import org.flywaydb.core.internal.jdbc.DriverDataSource;
import org.flywaydb.core.internal.plugin.PluginRegister;
import org.flywaydb.core.internal.util.JsonUtils;

@Getter
public class ClassicConfiguration implements Configuration {
    /**
     * Only these five top-level keys go to the current environment; Flyway also treats others,
     * such as driver and initSql, as environment settings.
     */
    private static final List<String> ENVIRONMENT_SETTINGS = List.of("url", "user", "password", "schemas", "provisioner");

    private final ConfigurationModel modernConfig;
    private final PluginRegister pluginRegister;
    @Setter
    private OutputStream dryRunOutput;

    public ClassicConfiguration() {
        modernConfig = new ConfigurationModel();
        pluginRegister = new PluginRegister();
    }

    /**
     * A copy: its settings, environments and configuration extensions are its own.
     */
    public ClassicConfiguration(Configuration configuration) {
        modernConfig = JsonUtils.MAPPER.convertValue(configuration.getModernConfig(), ConfigurationModel.class);
        pluginRegister = configuration.getPluginRegister().getCopy();
        dryRunOutput = configuration.getDryRunOutput();
    }

    /**
     * Applies settings such as "url", "environments.build.url", "locations" or "check.buildEnvironment"
     * (the "flyway." prefix is optional); "environment" chooses the environment that url, user,
     * password and schemas belong to.
     */
    public void configure(Map<String, String> properties) {
        Map<String, String> settings = new LinkedHashMap<>();
        properties.forEach((key, value) -> settings.put(key.replaceFirst("^flyway\\.", ""), value));
        if (settings.containsKey("environment")) {
            modernConfig.getFlyway().setEnvironment(settings.remove("environment"));
        }
        settings.forEach((key, value) -> {
            String[] parts = key.split("\\.", 3);
            boolean set;
            if (ENVIRONMENT_SETTINGS.contains(key)) {
                set = setProperty(environment(getCurrentEnvironmentName()), key, value);
            } else if (parts[0].equals("environments") && parts.length == 3) {
                set = setProperty(environment(parts[1]), parts[2], value);
            } else {
                set = setProperty(modernConfig.getFlyway(), key, value);
                for (ConfigurationExtension extension : pluginRegister.getPlugins(ConfigurationExtension.class)) {
                    String namespace = extension.getNamespace();
                    if (namespace.isEmpty() || key.startsWith(namespace + ".")) {
                        set |= setProperty(extension, namespace.isEmpty() ? key : key.substring(namespace.length() + 1), value);
                    }
                }
            }
            if (!set) {
                throw new FlywayException("Unknown configuration property: flyway." + key, CoreErrorCode.CONFIGURATION);
            }
        });
    }

    private EnvironmentModel environment(String name) {
        return modernConfig.getEnvironments().computeIfAbsent(name, n -> new EnvironmentModel());
    }

    /**
     * Sets a (dotted) property through its setter, converting the text to the setter's type;
     * false where there is no such setter.
     */
    private static boolean setProperty(Object target, String path, String value) {
        String[] parts = path.split("\\.", 2);
        String name = Character.toUpperCase(parts[0].charAt(0)) + parts[0].substring(1);
        try {
            if (parts.length == 2) {
                Method getter = target.getClass().getMethod("get" + name);
                Object child = getter.invoke(target);
                if (child == null) {
                    child = getter.getReturnType().getDeclaredConstructor().newInstance();
                    target.getClass().getMethod("set" + name, getter.getReturnType()).invoke(target, child);
                }
                return setProperty(child, parts[1], value);
            }
            for (Method setter : target.getClass().getMethods()) {
                Class<?>[] types = setter.getParameterTypes();
                if (setter.getName().equals("set" + name) && types.length == 1) {
                    Object converted = convert(value, types[0]);
                    if (converted != null) {
                        setter.invoke(target, converted);
                        return true;
                    }
                }
            }
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        } catch (Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new FlywayException("Invalid value '" + value + "' for " + path + ": " + cause.getMessage(), CoreErrorCode.CONFIGURATION);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(String value, Class<?> type) throws Exception {
        if (type == String.class) {
            return value;
        } else if (type == boolean.class || type == Boolean.class) {
            // Any text but "true", ignoring case, becomes false here, whereas Flyway rejects a
            // value other than true or false.
            return Boolean.parseBoolean(value.trim());
        } else if (type == int.class || type == Integer.class) {
            return Integer.parseInt(value.trim());
        } else if (type == String[].class) {
            return value.isBlank() ? new String[0] : Arrays.stream(value.split(",")).map(String::trim).toArray(String[]::new);
        } else if (type.isAssignableFrom(ArrayList.class)) {
            return value.isBlank() ? new ArrayList<>() : new ArrayList<>(Arrays.stream(value.split(",")).map(String::trim).toList());
        } else if (type.isEnum()) {
            try {
                return type.getMethod("forValue", Object.class).invoke(null, value);
            } catch (NoSuchMethodException e) {
                return Enum.valueOf((Class<Enum>) type, value.trim().toUpperCase());
            }
        }
        return null;
    }

    @Override
    public String getCurrentEnvironmentName() {
        return modernConfig.getFlyway().getEnvironment();
    }

    private EnvironmentModel currentEnvironment() {
        EnvironmentModel environment = modernConfig.getEnvironments().get(getCurrentEnvironmentName());
        return environment != null ? environment : new EnvironmentModel();
    }

    @Override
    public ResolvedEnvironment getResolvedEnvironment(String environmentName, ProvisionerMode provisionerMode, Object progress) {
        EnvironmentModel environment = environmentName == null ? null : modernConfig.getEnvironments().get(environmentName);
        if (environment == null) {
            return null;
        }
        ResolvedEnvironment resolved = new ResolvedEnvironment();
        resolved.setUrl(environment.getUrl());
        resolved.setUser(environment.getUser());
        resolved.setPassword(environment.getPassword());
        resolved.setSchemas(environment.getSchemas());
        return resolved;
    }

    public void setDataSource(String url, String user, String password) {
        EnvironmentModel environment = environment(getCurrentEnvironmentName());
        environment.setUrl(url);
        environment.setUser(user);
        environment.setPassword(password);
    }

    @Override
    public String getUrl() {
        return currentEnvironment().getUrl();
    }

    @Override
    public String getUser() {
        return currentEnvironment().getUser();
    }

    @Override
    public String getPassword() {
        return currentEnvironment().getPassword();
    }

    @Override
    public String[] getSchemas() {
        return currentEnvironment().getSchemas().toArray(String[]::new);
    }

    @Override
    public DataSource getDataSource() {
        return new DriverDataSource(getUrl(), getUser(), getPassword());
    }

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseTypeRegister.getDatabaseTypeForUrl(getUrl());
    }

    @Override
    public String[] getLocations() {
        return modernConfig.getFlyway().getLocations().toArray(String[]::new);
    }

    @Override
    public String getTable() {
        return modernConfig.getFlyway().getTable();
    }

    @Override
    public MigrationVersion getBaselineVersion() {
        String baselineVersion = modernConfig.getFlyway().getBaselineVersion();
        return MigrationVersion.fromVersion(baselineVersion == null ? "1" : baselineVersion);
    }

    @Override
    public MigrationVersion getTarget() {
        return MigrationVersion.fromVersion(modernConfig.getFlyway().getTarget());
    }

    @Override
    public ValidatePattern[] getIgnoreMigrationPatterns() {
        return modernConfig.getFlyway().getIgnoreMigrationPatterns().stream()
                .map(ValidatePattern::fromPattern).toArray(ValidatePattern[]::new);
    }

    @Override
    public boolean isCleanDisabled() {
        return modernConfig.getFlyway().isCleanDisabled();
    }

    @Override
    public boolean isValidateOnMigrate() {
        return modernConfig.getFlyway().isValidateOnMigrate();
    }

    @Override
    public String getReportFilename() {
        return modernConfig.getFlyway().getReportFilename();
    }

    @Override
    public String getWorkingDirectory() {
        return modernConfig.getFlyway().getWorkingDirectory();
    }
}

// Stand-in for the host's plug-in register: the plug-ins that java.util.ServiceLoader finds.
package org.flywaydb.core.internal.plugin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.ConfigurationExtension;
import org.flywaydb.core.extensibility.Plugin;

public class PluginRegister {
    private final List<Plugin> plugins;

    public PluginRegister() {
        plugins = new ArrayList<>();
        ServiceLoader.load(Plugin.class).forEach(plugins::add);
    }

    private PluginRegister(List<Plugin> plugins) {
        this.plugins = plugins;
    }

    public <T extends Plugin> T getPlugin(Class<T> type) {
        return plugins.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    /**
     * The plug-ins of a type, the higher priority first.
     */
    public <T extends Plugin> List<T> getPlugins(Class<T> type) {
        return plugins.stream().filter(type::isInstance).map(type::cast).sorted().toList();
    }

    /**
     * Every plug-in of the type comes back with no licence check, whereas the host's register
     * keeps only the plug-ins licensed for the configuration.
     */
    public <T extends Plugin> List<T> getLicensedPlugins(Class<T> type, Configuration configuration) {
        return new ArrayList<>(getPlugins(type));
    }

    /**
     * A register whose configuration extensions are copies, so that settings made on it stay on it.
     */
    public PluginRegister getCopy() {
        return new PluginRegister(new ArrayList<>(plugins.stream()
                .map(p -> p instanceof ConfigurationExtension ? copyOf(p) : p).toList()));
    }

    private static Plugin copyOf(Plugin plugin) {
        try {
            Plugin copy = plugin.getClass().getDeclaredConstructor().newInstance();
            for (Class<?> c = plugin.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(copy, field.get(plugin));
                    }
                }
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new FlywayException("Unable to copy plug-in " + plugin.getName(), e);
        }
    }
}

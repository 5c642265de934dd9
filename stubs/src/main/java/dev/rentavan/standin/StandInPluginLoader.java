// Part of the stand-in server (not Paper's code): loads a plug-in jar or classes folder the way a Paper server does:
// its own class loader (the server's classes and its jar, then the other loaded plug-ins' jars), plugin.yml read with
// SnakeYAML, the main class made with its no-arg constructor, then the server's state injected.
package dev.rentavan.standin;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

final class StandInPluginLoader {
    private StandInPluginLoader() {
    }

    /** A plug-in's classes: the server's and its own jar (as a URLClassLoader), then the other loaded plug-ins'. */
    static final class PluginClassLoader extends URLClassLoader {
        static {
            registerAsParallelCapable();
        }

        private final StandInPluginManager plugins;

        PluginClassLoader(URL jar, StandInPluginManager plugins) {
            super(new URL[] {jar}, StandInServer.class.getClassLoader());
            this.plugins = plugins;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            try {
                return super.loadClass(name, resolve);
            } catch (ClassNotFoundException e) {
                for (PluginClassLoader other : plugins.loaders()) {
                    Class<?> found = other == this ? null : other.own(name);
                    if (found != null) {
                        return found;
                    }
                }
                throw e;
            }
        }

        /** A class of this loader's own jar only, else null. */
        private Class<?> own(String name) {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                try {
                    return loaded != null ? loaded : findClass(name);
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }
        }
    }

    static StandInPluginManager.Entry load(StandInServer server, Path path) throws Exception {
        if (!Files.exists(path)) {
            throw new IllegalArgumentException("no such file or folder");
        }
        PluginClassLoader loader = new PluginClassLoader(path.toAbsolutePath().toUri().toURL(),
                server.getPluginManager());
        try {
            URL descriptor = loader.findResource("plugin.yml");
            if (descriptor == null) {
                throw new IllegalArgumentException("no plugin.yml in it");
            }
            Map<?, ?> yml;
            try (InputStream in = descriptor.openStream()) {
                if (!(new Yaml().load(in) instanceof Map<?, ?> map)) {
                    throw new IllegalArgumentException("plugin.yml is not a map");
                }
                yml = map;
            }
            String name = required(yml, "name");
            // A missing version becomes the empty string here, whereas Bukkit's plugin.yml parser
            // rejects a description without a version.
            String version = yml.get("version") == null ? "" : String.valueOf(yml.get("version"));
            // Bukkit also rejects a name with characters outside letters, digits, space, '_', '.'
            // and '-', and changes spaces in it to underscores. It rejects a main class inside the
            // org.bukkit namespace too. This stub only checks that each value is present and not
            // blank, and it throws IllegalArgumentException rather than Bukkit's
            // invalid-description exception.
            Class<?> main = Class.forName(required(yml, "main"), true, loader);
            if (!JavaPlugin.class.isAssignableFrom(main)) {
                throw new IllegalArgumentException("main class " + main.getName() + " does not extend JavaPlugin");
            }
            JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            Map<String, PluginCommand> commands = commands(yml.get("commands"), plugin);
            List<Permission> permissions = new ArrayList<>();
            PermissionDefault fallback = yml.get("default-permission") == null ? PermissionDefault.OP
                    : permissionDefault(yml.get("default-permission"));
            permissions(yml.get("permissions"), fallback, permissions);
            plugin.init(server, name, version, server.workDir().resolve("plugins").resolve(name).toFile(), loader,
                    server.newLogger(name), commands);
            return new StandInPluginManager.Entry(plugin, version, names(yml.get("depend")),
                    names(yml.get("softdepend")), List.copyOf(commands.values()), permissions, loader);
        } catch (Exception | LinkageError e) {
            loader.close();
            throw e;
        }
    }

    private static String required(Map<?, ?> yml, String key) {
        Object value = yml.get(key);
        if (value == null || value.toString().isBlank()) {
            throw new IllegalArgumentException("plugin.yml has no " + key);
        }
        return value.toString();
    }

    private static List<String> names(Object value) {
        if (value == null) {
            return List.of();
        }
        // For depend and softdepend, a single string is taken here as a one-name list, whereas
        // Bukkit's parser rejects a non-list value for those keys.
        return value instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                : List.of(String.valueOf(value));
    }

    private static Map<String, PluginCommand> commands(Object section, JavaPlugin plugin) {
        Map<String, PluginCommand> commands = new LinkedHashMap<>();
        if (section instanceof Map<?, ?> map) {
            map.forEach((key, value) -> {
                // Only usage, aliases and permission are read; a command's description and
                // permission-message are ignored here, unlike Bukkit, which applies them to the
                // PluginCommand.
                PluginCommand command = new PluginCommand(key.toString(), plugin);
                if (value instanceof Map<?, ?> details) {
                    if (details.get("usage") != null) {
                        command.setUsage(details.get("usage").toString());
                    }
                    command.setAliases(names(details.get("aliases")));
                    if (details.get("permission") != null) {
                        command.setPermission(details.get("permission").toString());
                    }
                }
                commands.put(key.toString(), command);
            });
        }
        return commands;
    }

    /** plugin.yml permissions, their default and children (a child given as a map is a permission itself). */
    private static void permissions(Object section, PermissionDefault fallback, List<Permission> out) {
        if (!(section instanceof Map<?, ?> map)) {
            return;
        }
        map.forEach((key, value) -> {
            Map<?, ?> details = value instanceof Map<?, ?> d ? d : Map.of();
            Map<String, Boolean> children = new LinkedHashMap<>();
            Object childSection = details.get("children");
            if (childSection instanceof List<?> list) {
                list.forEach(child -> children.put(child.toString(), true));
            } else if (childSection instanceof Map<?, ?> childMap) {
                childMap.forEach((child, granted) -> {
                    if (granted instanceof Map<?, ?>) {
                        permissions(Map.of(child, granted), fallback, out);
                    }
                    // A child value that is neither a boolean nor a map counts as granted here,
                    // whereas Bukkit's permission loader throws IllegalArgumentException for such
                    // a child.
                    children.put(child.toString(), !(granted instanceof Boolean b) || b);
                });
            }
            PermissionDefault def = details.get("default") == null ? fallback
                    : permissionDefault(details.get("default"));
            Object description = details.get("description");
            out.add(new Permission(key.toString(), description == null ? "" : description.toString(), def, children));
        });
    }

    private static PermissionDefault permissionDefault(Object value) {
        PermissionDefault def = PermissionDefault.getByName(String.valueOf(value));
        if (def == null) {
            throw new IllegalArgumentException("'" + value + "' is not a valid permission default");
        }
        return def;
    }
}

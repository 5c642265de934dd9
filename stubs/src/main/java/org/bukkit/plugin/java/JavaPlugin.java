// Stand-in for the Paper 1.21 API type org.bukkit.plugin.java.JavaPlugin (not Paper's code): only what the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

/** Base of plug-in main classes; created with the no-arg constructor, then the server calls {@link #init}. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private String version;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private Map<String, PluginCommand> commands = Map.of();
    private boolean enabled;

    protected JavaPlugin() {
    }

    /**
     * Injects the server's state (called by the stand-in server once, before {@link #onLoad()}).
     *
     * @param commands the plugin.yml commands by name
     */
    public final void init(Server server, String name, String version, File dataFolder, ClassLoader classLoader,
            Logger logger, Map<String, PluginCommand> commands) {
        this.server = server;
        this.name = name;
        this.version = version;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = logger;
        this.commands = Map.copyOf(commands);
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** The plugin.yml command with this name or alias, else null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = commands.get(name);
        if (command != null) {
            return command;
        }
        return commands.values().stream().filter(c -> c.getAliases().contains(name)).findFirst().orElse(null);
    }

    /** A resource of the plug-in's class path, or null when absent. */
    public InputStream getResource(String filename) {
        try {
            URL url = classLoader.getResource(filename);
            if (url == null) {
                return null;
            }
            var connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a resource into the data folder (only over an existing file when replace is set). */
    public void saveResource(String resourcePath, boolean replace) {
        File target = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            if (target.exists() && !replace) {
                return;
            }
            Files.createDirectories(target.toPath().getParent());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + target.getName() + " to " + target + ": " + e);
        }
    }

    /** Copies the config.yml resource into the data folder when the file is absent. */
    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Sets the state; on a change calls {@link #onEnable()} or {@link #onDisable()}. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String toString() {
        return name + " v" + version;
    }
}

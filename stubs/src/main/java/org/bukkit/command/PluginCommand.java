// Stand-in for the Paper 1.21 API type org.bukkit.command.PluginCommand (not Paper's code): only what the plug-in calls.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

/** A command declared in a plug-in's plugin.yml, run by its executor. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** False when the plug-in is disabled, has no executor, or the executor returns false. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return owner.isEnabled() && executor != null && executor.onCommand(sender, this, label, args);
    }

    /** The tab completer's (else a completing executor's) answer; null when there is none. */
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        TabCompleter source = completer != null ? completer
                : executor instanceof TabCompleter t ? t : null;
        return source == null || !owner.isEnabled() ? null : source.onTabComplete(sender, this, label, args);
    }
}

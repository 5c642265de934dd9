// Stand-in for the Paper 1.21 API type org.bukkit.command.CommandExecutor (not Paper's code): only what the plug-in calls.
package org.bukkit.command;

/** Runs a command. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}

// Stand-in for the Paper 1.21 API type org.bukkit.command.TabCompleter (not Paper's code): only what the plug-in calls.
package org.bukkit.command;

import java.util.List;

/** Completes a command's arguments. */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}

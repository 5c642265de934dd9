// Stand-in for the Paper 1.21 API type org.bukkit.command.CommandSender (not Paper's code): only what the plug-in calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

/** Something that can run commands and receive messages. */
public interface CommandSender {
    String getName();

    boolean hasPermission(String name);

    void sendMessage(Component message);
}

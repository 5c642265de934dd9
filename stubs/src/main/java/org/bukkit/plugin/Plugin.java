// Stand-in for the Paper 1.21 API type org.bukkit.plugin.Plugin (not Paper's code): only what the plug-in calls.
package org.bukkit.plugin;

import java.util.logging.Logger;
import org.bukkit.Server;

/** A plug-in. */
public interface Plugin {
    String getName();

    Logger getLogger();

    Server getServer();

    boolean isEnabled();
}

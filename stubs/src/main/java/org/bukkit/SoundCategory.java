// Stand-in for the Paper 1.21 API type org.bukkit.SoundCategory (not Paper's code): only what the plug-in calls.
package org.bukkit;

public enum SoundCategory {
    BLOCKS
}

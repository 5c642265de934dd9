// Stand-in for the Paper 1.21 API type org.bukkit.configuration.Configuration (not Paper's code): only what the plug-in calls.
package org.bukkit.configuration;

/** A root section that can fall back to a second configuration for missing values. */
public interface Configuration extends ConfigurationSection {

    Configuration getDefaults();
}

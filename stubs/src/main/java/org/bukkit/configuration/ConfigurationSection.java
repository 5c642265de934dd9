// Stand-in for the Paper 1.21 API type org.bukkit.configuration.ConfigurationSection (not Paper's code): only what the plug-in calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** A map of values addressed by dot-separated paths; nested maps are sections. */
public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    Object get(String path);

    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    boolean isString(String path);

    boolean getBoolean(String path);

    boolean isBoolean(String path);

    List<?> getList(String path, List<?> def);

    boolean isList(String path);

    List<String> getComments(String path);

    void setComments(String path, List<String> comments);

    List<String> getInlineComments(String path);

    void setInlineComments(String path, List<String> comments);
}

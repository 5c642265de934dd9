/*
 * Builds an unmodifiable, ordered map of message keys to text from the messages section of a
 * loaded YAML file and its defaults.
 */
package dev.rentavan.customworkstations.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public record LanguageConfig(Map<String, String> messageValues) {

    public LanguageConfig {
        messageValues = Collections.unmodifiableMap(new LinkedHashMap<>(messageValues));
    }

    static LanguageConfig from(FileConfiguration source) {
        ConfigurationSection section = source.getConfigurationSection("messages");
        Map<String, String> messages = new LinkedHashMap<>();
        if (section != null) {
            // Keys from the file come first in file order, then keys found only in the defaults;
            // the set drops duplicates.
            Set<String> keys = new LinkedHashSet<>(section.getKeys(false));
            if (source.getDefaults() != null) {
                ConfigurationSection defaults = source.getDefaults().getConfigurationSection("messages");
                if (defaults != null) {
                    keys.addAll(defaults.getKeys(false));
                }
            }
            for (String key : keys) {
                String path = "messages." + key;
                // A value set in the file wins; otherwise the default's value is used, and keys
                // with no value at all are left out.
                String value = source.isSet(path) ? source.getString(path)
                        : source.getDefaults() == null ? null : source.getDefaults().getString(path);
                if (value != null) {
                    messages.put(key, value);
                }
            }
        }
        return new LanguageConfig(messages);
    }
}

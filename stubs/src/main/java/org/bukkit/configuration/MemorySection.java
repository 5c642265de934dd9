// Stand-in for the Paper 1.21 API type org.bukkit.configuration.MemorySection (not Paper's code): only what the plug-in calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-memory section: values in insertion order, comments per key. Lookups fall back to the root's
 * defaults at the same full path; getKeys, isSet, contains(path, true) and getters with an explicit
 * default see own values only. Comment lists use {@code null} for a blank line.
 */
public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();
    private final Map<String, List<String>> inlineComments = new HashMap<>();
    private final MemorySection root;
    private final String fullPath;

    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    private MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + '.' + key;
    }

    /** The section that holds the last element of {@code path}, or null; {@code create} makes missing sections. */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        // Paths are always split at '.', whereas Bukkit splits at the options' pathSeparator,
        // which can be changed.
        for (int dot = path.indexOf('.'); dot >= 0; dot = path.indexOf('.', start)) {
            String key = path.substring(start, dot);
            Object child = section.values.get(key);
            if (child instanceof MemorySection next) {
                section = next;
            } else if (create) {
                MemorySection next = new MemorySection(section, key);
                section.values.put(key, next);
                section = next;
            } else {
                return null;
            }
            start = dot + 1;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    private Object own(String path) {
        MemorySection section = holder(path, false);
        return section == null ? null : section.values.get(lastKey(path));
    }

    private Object fallback(String path) {
        Configuration defaults = root instanceof Configuration configuration ? configuration.getDefaults() : null;
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + '.' + path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Unlike Bukkit, which also adds the defaults' keys when copyDefaults is on, this stub
        // returns only the section's own keys.
        Set<String> keys = new LinkedHashSet<>();
        collectKeys("", deep, keys);
        return keys;
    }

    private void collectKeys(String prefix, boolean deep, Set<String> keys) {
        values.forEach((key, value) -> {
            keys.add(prefix + key);
            if (deep && value instanceof MemorySection section) {
                section.collectKeys(prefix + key + '.', true, keys);
            }
        });
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? own(path) : get(path)) != null;
    }

    public boolean isSet(String path) {
        // Bukkit answers contains(path) here when copyDefaults is on, so defaults count there;
        // this stub never counts them.
        return own(path) != null;
    }

    @Override
    public Object get(String path) {
        Object value = own(path);
        return value != null ? value : fallback(path);
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = holder(path, value != null);
        if (section == null) {
            return;
        }
        String key = lastKey(path);
        if (value == null) {
            section.values.remove(key);
            section.comments.remove(key);
            section.inlineComments.remove(key);
        } else {
            section.values.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection parent = holder(path, true);
        String key = lastKey(path);
        MemorySection created = new MemorySection(parent, key);
        parent.values.put(key, created);
        return created;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = own(path);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        return fallback(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    @Override
    public String getString(String path, String def) {
        Object value = own(path);
        return value == null ? def : value.toString();
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    public long getLong(String path) {
        return get(path) instanceof Number number ? number.longValue() : 0L;
    }

    public double getDouble(String path) {
        return get(path) instanceof Number number ? number.doubleValue() : 0.0d;
    }

    @Override
    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean value && value;
    }

    public boolean getBoolean(String path, boolean def) {
        return own(path) instanceof Boolean value ? value : def;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return own(path) instanceof List<?> list ? list : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getComments(String path) {
        return comments(path, false);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        setComments(path, lines, false);
    }

    @Override
    public List<String> getInlineComments(String path) {
        return comments(path, true);
    }

    @Override
    public void setInlineComments(String path, List<String> lines) {
        setComments(path, lines, true);
    }

    private List<String> comments(String path, boolean inline) {
        MemorySection section = holder(path, false);
        List<String> lines = section == null ? null
                : (inline ? section.inlineComments : section.comments).get(lastKey(path));
        return lines == null ? List.of() : lines;
    }

    private void setComments(String path, List<String> lines, boolean inline) {
        MemorySection section = holder(path, false);
        String key = lastKey(path);
        if (section != null && section.values.containsKey(key)) {
            (inline ? section.inlineComments : section.comments).put(key, lines == null
                    ? List.of()
                    : Collections.unmodifiableList(new ArrayList<>(lines)));
        }
    }
}

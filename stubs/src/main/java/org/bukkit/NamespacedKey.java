// Stand-in for the Paper 1.21 API type org.bukkit.NamespacedKey (not Paper's code): only what the plug-in calls.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

/** A {@code namespace:key} identifier (namespace {@code [a-z0-9._-]}, key {@code [a-z0-9/._-]}). */
public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (!validNamespace(namespace) || !validKey(key)) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    /** A key in the plug-in's namespace (its lower-cased name); the key is lower-cased too. */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** Parses {@code ns:key} or {@code key} (namespace minecraft); null when invalid. */
    public static NamespacedKey fromString(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        int colon = value.indexOf(':');
        String ns = colon < 0 ? MINECRAFT : value.substring(0, colon);
        String key = colon < 0 ? value : value.substring(colon + 1);
        if (ns.isEmpty()) {
            ns = MINECRAFT;
        }
        return validNamespace(ns) && validKey(key) ? new NamespacedKey(ns, key) : null;
    }

    private static boolean validNamespace(String s) {
        return s != null && !s.isEmpty() && s.chars().allMatch(c -> valid(c) && c != '/');
    }

    private static boolean validKey(String s) {
        return s != null && !s.isEmpty() && s.chars().allMatch(NamespacedKey::valid);
    }

    private static boolean valid(int c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.' || c == '_' || c == '-' || c == '/';
    }

    public String getKey() {
        return key;
    }

    public String asString() {
        return namespace + ":" + key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }
}

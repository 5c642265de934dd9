// Stand-in for the server's PersistentDataContainer implementation (not Paper's code): only what the plug-in and the stand-in server need.
package dev.rentavan.standin.item;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** A PersistentDataContainer holding String and byte[] primitives; equal by content. */
public final class StandInDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Class<P> primitive = type.getPrimitiveType();
        // Only String and byte[] primitives are accepted here; any other primitive type, such as
        // Integer, Long or a nested container, throws. Bukkit's container stores every one of its
        // built-in primitive types.
        if (primitive != String.class && primitive != byte[].class) {
            throw new IllegalArgumentException("Unsupported primitive type " + primitive.getName());
        }
        P stored = type.toPrimitive(value);
        if (key == null || stored == null) {
            throw new IllegalArgumentException("Null key or value");
        }
        values.put(key, stored instanceof byte[] bytes ? bytes.clone() : stored);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object stored = values.get(key);
        if (stored == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(stored)) {
            throw new IllegalArgumentException("The value of " + key + " is not a " + type.getPrimitiveType());
        }
        Object copy = stored instanceof byte[] bytes ? bytes.clone() : stored;
        return type.fromPrimitive(type.getPrimitiveType().cast(copy));
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** The raw stored values (String or byte[]), in insertion order; for serialization. */
    Map<NamespacedKey, Object> raw() {
        return values;
    }

    public StandInDataContainer copy() {
        StandInDataContainer copy = new StandInDataContainer();
        values.forEach((k, v) -> copy.values.put(k, v instanceof byte[] bytes ? bytes.clone() : v));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandInDataContainer other) || other.values.size() != values.size()) {
            return false;
        }
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            Object mine = entry.getValue();
            Object theirs = other.values.get(entry.getKey());
            boolean same = mine instanceof byte[] a ? theirs instanceof byte[] b && Arrays.equals(a, b)
                    : mine.equals(theirs);
            if (!same) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            Object v = entry.getValue();
            hash += entry.getKey().hashCode() ^ (v instanceof byte[] b ? Arrays.hashCode(b) : v.hashCode());
        }
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        values.forEach((k, v) -> out.append(out.length() > 1 ? ", " : "").append(k).append('=')
                .append(v instanceof byte[] b ? "byte[" + b.length + "]" : v));
        return out.append('}').toString();
    }
}

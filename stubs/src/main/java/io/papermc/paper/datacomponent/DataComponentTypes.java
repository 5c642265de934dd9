// Stand-in for the Paper 1.21 API type io.papermc.paper.datacomponent.DataComponentTypes (not Paper's code): only what the plug-in calls.
package io.papermc.paper.datacomponent;

import org.bukkit.NamespacedKey;

/** The component types the plug-in uses (enchantment values are opaque here). */
public final class DataComponentTypes {
    public static final DataComponentType.Valued<Object> ENCHANTMENTS = new Type<>("enchantments");
    public static final DataComponentType.Valued<Boolean> ENCHANTMENT_GLINT_OVERRIDE =
            new Type<>("enchantment_glint_override");
    public static final DataComponentType.Valued<Object> STORED_ENCHANTMENTS = new Type<>("stored_enchantments");

    private DataComponentTypes() {
    }

    private record Type<T>(NamespacedKey getKey) implements DataComponentType.Valued<T> {
        Type(String key) {
            this(NamespacedKey.minecraft(key));
        }
    }
}

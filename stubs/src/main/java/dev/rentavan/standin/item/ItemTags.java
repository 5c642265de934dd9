// Stand-in for the vanilla item tags data (not Paper's code): only what the plug-in and the stand-in server need.
package dev.rentavan.standin.item;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;

/** A few vanilla item tags over the stand-in materials; {@code Server.getTag} delegates here. */
public final class ItemTags {
    private static final Map<NamespacedKey, Tag<Material>> ITEMS = Stream.of(
                    tag("planks", m -> m.name().endsWith("_PLANKS")),
                    tag("logs", m -> m.name().endsWith("_LOG") || m.name().endsWith("_WOOD")),
                    tag("wool", m -> m.name().endsWith("_WOOL")),
                    tag("saplings", m -> m.name().endsWith("_SAPLING")),
                    tag("arrows", m -> m == Material.ARROW || m == Material.SPECTRAL_ARROW
                            || m == Material.TIPPED_ARROW),
                    tag("coals", m -> m == Material.COAL || m == Material.CHARCOAL))
            .collect(Collectors.toMap(Tag::getKey, t -> t));

    private ItemTags() {
    }

    /** The tag, or null when the registry, key or type is unknown (only "items" of Material). */
    @SuppressWarnings("unchecked")
    public static <T extends Keyed> Tag<T> get(String registry, NamespacedKey key, Class<T> type) {
        if (!"items".equals(registry) || type != Material.class) {
            return null;
        }
        return (Tag<T>) ITEMS.get(key);
    }

    private static Tag<Material> tag(String name, Predicate<Material> members) {
        Set<Material> values = EnumSet.noneOf(Material.class);
        Stream.of(Material.values()).filter(m -> m.isItem() && members.test(m)).forEach(values::add);
        return new MaterialTag(NamespacedKey.minecraft(name), Collections.unmodifiableSet(values));
    }

    private record MaterialTag(NamespacedKey key, Set<Material> values) implements Tag<Material> {
        @Override
        public NamespacedKey getKey() {
            return key;
        }

        @Override
        public Set<Material> getValues() {
            return values;
        }
    }
}

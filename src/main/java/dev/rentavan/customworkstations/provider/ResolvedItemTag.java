/*
 * Turns a collection of materials into a deduplicated, name-sorted list without the three air
 * kinds, plus a set for membership tests and a space-joined string of lowercase "minecraft:" ids.
 * Callers ask for a member whose stack size can hold a given amount, and variant cycles through
 * those members by a frame counter. Stack sizes come from the supplied function, or the material's
 * own by default.
 */
package dev.rentavan.customworkstations.provider;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import org.bukkit.Material;

/** Members of an item tag, excluding air, sorted by name. */
final class ResolvedItemTag {
    private final List<Material> items;
    private final Set<Material> lookup;
    private final String searchTerms;
    private final ToIntFunction<Material> maxStackSize;
    /**
     * Filtered lists keyed by amount, built on first request and never evicted; the concurrent map
     * lets several threads share the cache.
     */
    private final Map<Integer, List<Material>> compatibleItems = new ConcurrentHashMap<>();

    ResolvedItemTag(Collection<Material> values) {
        this(values, Material::getMaxStackSize);
    }

    ResolvedItemTag(Collection<Material> values, ToIntFunction<Material> maxStackSize) {
        items = values.stream()
                .filter(material -> material != null
                        && material != Material.AIR
                        && material != Material.CAVE_AIR
                        && material != Material.VOID_AIR)
                .distinct()
                .sorted(Comparator.comparing(Enum::name))
                .toList();
        // A separate set makes contains a hash lookup instead of a list scan.
        lookup = Set.copyOf(items);
        this.maxStackSize = maxStackSize;
        searchTerms = items.stream()
                .map(material -> "minecraft:" + material.name().toLowerCase(Locale.ROOT))
                .collect(Collectors.joining(" "));
    }

    boolean contains(Material material) {
        return lookup.contains(material);
    }

    boolean isEmpty() {
        return items.isEmpty();
    }

    Optional<Material> representative(int amount) {
        return variant(amount, 0L);
    }

    Optional<Material> variant(int amount, long frame) {
        List<Material> variants = compatible(amount);
        if (variants.isEmpty()) {
            return Optional.empty();
        }
        // floorMod keeps negative frames in range: frame -1 with three variants picks index 2.
        int index = Math.floorMod(frame, variants.size());
        return Optional.of(variants.get(index));
    }

    int variantCount(int amount) {
        return compatible(amount).size();
    }

    /** Largest stack size among the tag's members. */
    int maximumStackSize() {
        // An empty tag yields 0.
        return items.stream()
                .mapToInt(maxStackSize)
                .max()
                .orElse(0);
    }

    String searchTerms() {
        return searchTerms;
    }

    private List<Material> compatible(int amount) {
        // Amount 16 drops members whose stack size is 1; amounts of 1 or less keep every member.
        return compatibleItems.computeIfAbsent(amount, ignored -> items.stream()
                .filter(material -> maxStackSize.applyAsInt(material) >= amount)
                .toList());
    }
}

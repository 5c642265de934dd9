/*
 * Looks up item tags by key through Bukkit and remembers each answer, including a missing tag,
 * until clear() empties the cache.
 */
package dev.rentavan.customworkstations.provider;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;

final class BukkitItemTagResolver implements ItemTagResolver {

    private final Map<NamespacedKey, Optional<ResolvedItemTag>> cache = new ConcurrentHashMap<>();

    @Override
    public Optional<ResolvedItemTag> resolve(final NamespacedKey key) {
        // computeIfAbsent caches the Optional itself, so an unknown key is looked up once and
        // later calls get the cached empty result without asking Bukkit again.
        return this.cache.computeIfAbsent(key, this::load);
    }

    @Override
    public void clear() {
        this.cache.clear();
    }

    private Optional<ResolvedItemTag> load(final NamespacedKey key) {
        // "items" selects the item tag registry rather than the block one.
        final Tag<Material> tag = Bukkit.getTag("items", key, Material.class);
        return tag == null ? Optional.empty() : Optional.of(new ResolvedItemTag(tag.getValues()));
    }
}

/*
 * Maps a namespaced key to an optional resolved item tag, and can be cleared.
 */
package dev.rentavan.customworkstations.provider;

import java.util.Optional;

import org.bukkit.NamespacedKey;

interface ItemTagResolver {

    Optional<ResolvedItemTag> resolve(NamespacedKey key);

    void clear();
}

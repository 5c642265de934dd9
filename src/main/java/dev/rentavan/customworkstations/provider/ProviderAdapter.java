/*
 * Contract for an item provider that creates items by id and amount and recognises its own items.
 * Its default methods build on identifyItem: inspectItem wraps the result as owned or not owned,
 * and matches compares the inspected id with a requested one. ready defaults to operational, which
 * defaults to true.
 */
package dev.rentavan.customworkstations.provider;

import dev.rentavan.customworkstations.config.ProviderId;

import java.util.Optional;

import org.bukkit.inventory.ItemStack;

public interface ProviderAdapter {

    ProviderId providerId();

    ItemStack createItem(String itemId, int amount) throws ProviderItemException;

    Optional<String> identifyItem(ItemStack itemStack);

    default ProviderItemIdentity inspectItem(ItemStack itemStack) {
        Optional<String> itemId = identifyItem(itemStack);
        return itemId.isPresent()
                ? ProviderItemIdentity.owned(itemId)
                : ProviderItemIdentity.notOwned();
    }

    default boolean operational() {
        return true;
    }

    default boolean ready() {
        return operational();
    }

    default boolean matches(ItemStack itemStack, String itemId) {
        // An unowned item, or an owned one without an id, yields false.
        return inspectItem(itemStack).itemId().map(itemId::equals).orElse(false);
    }

    default void clearIdentityMappings() {
    }
}

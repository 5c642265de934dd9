/*
 * Presents the plugin's own imported items as an item provider. Creation, identification and
 * matching all delegate to the ImportedItemStore, and creation also enforces a valid stack amount.
 */
package dev.rentavan.customworkstations.provider;

import dev.rentavan.customworkstations.config.ProviderId;
import dev.rentavan.customworkstations.item.ImportedItemStore;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.inventory.ItemStack;

public final class ImportedItemAdapter implements ProviderAdapter {

    private final ImportedItemStore items;

    public ImportedItemAdapter(final ImportedItemStore items) {
        this.items = Objects.requireNonNull(items, "items");
    }

    @Override
    public ProviderId providerId() {
        return ProviderId.IMPORTED;
    }

    @Override
    public ItemStack createItem(final String itemId, final int amount) throws ProviderItemException {
        // An id the store does not know fails with a ProviderItemException that names the id.
        final ItemStack item = this.items.item(itemId).orElseThrow(() -> new ProviderItemException("Imported item '" + itemId + "' is not registered"));
        // The amount must be from 1 up to the item's maximum stack size. With a maximum of 16, for
        // example, 0 and 17 both throw and report 16 as the limit.
        if (amount < 1 || amount > item.getMaxStackSize()) {
            throw new ProviderItemAmountException(itemId, amount, item.getMaxStackSize());
        }
        item.setAmount(amount);
        return item;
    }

    @Override
    public Optional<String> identifyItem(final ItemStack itemStack) {
        return this.items.identify(itemStack);
    }

    @Override
    public boolean matches(final ItemStack itemStack, final String itemId) {
        // The store takes the id first, which is the reverse of this method's parameter order.
        return this.items.matches(itemId, itemStack);
    }
}

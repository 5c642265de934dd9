/*
 * Exposes CraftEngine as an item provider: it builds items by namespaced ID, reads the custom ID
 * back from stacks, and re-runs the refresh callback when CraftEngine reloads. Unexpected runtime
 * or linkage failures are reported to the shared IntegrationFaultHandler, which also decides
 * operational().
 */
package dev.rentavan.customworkstations.provider.craftengine;

import dev.rentavan.customworkstations.config.ProviderId;
import dev.rentavan.customworkstations.provider.IntegrationFaultHandler;
import dev.rentavan.customworkstations.provider.ProviderAdapter;
import dev.rentavan.customworkstations.provider.ProviderItemAmountException;
import dev.rentavan.customworkstations.provider.ProviderItemException;

import java.util.Optional;

import net.momirealms.craftengine.bukkit.api.CraftEngineItems;
import net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent;
import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

public final class CraftEngineAdapter implements ProviderAdapter, Listener {
    private final Runnable refreshCallback;
    private final IntegrationFaultHandler faultHandler;

    public CraftEngineAdapter(Runnable refreshCallback, IntegrationFaultHandler faultHandler) {
        this.refreshCallback = refreshCallback;
        this.faultHandler = faultHandler;
    }

    @Override
    public ProviderId providerId() {
        return ProviderId.CRAFTENGINE;
    }

    @Override
    public boolean operational() {
        return faultHandler.operational();
    }

    @Override
    public ItemStack createItem(String itemId, int amount) throws ProviderItemException {
        try {
            // A null definition means no CraftEngine item is registered under that key, and this
            // is reported as a plain item error, not a fault.
            BukkitItemDefinition definition = CraftEngineItems.byId(Key.of(itemId));
            if (definition == null) {
                throw new ProviderItemException("CraftEngine item '" + itemId + "' is not registered");
            }
            ItemStack result = definition.buildBukkitItem();
            // The amount must fit one stack of the built item: with a max stack size of 64, 64 is
            // set, while 0 or 65 throws.
            if (amount < 1 || amount > result.getMaxStackSize()) {
                throw new ProviderItemAmountException(itemId, amount, result.getMaxStackSize());
            }
            result.setAmount(amount);
            return result;
        } catch (ProviderItemException exception) {
            throw exception;
        } catch (RuntimeException | LinkageError exception) {
            faultHandler.failed(exception);
            throw new ProviderItemException("CraftEngine could not build item '" + itemId + "'", exception);
        }
    }

    @Override
    public Optional<String> identifyItem(ItemStack itemStack) {
        // Null and air stacks return empty without a CraftEngine call, since neither can carry a
        // custom ID.
        if (itemStack == null || itemStack.getType().isAir()) {
            return Optional.empty();
        }
        try {
            Key key = CraftEngineItems.getCustomItemId(itemStack);
            // A null key means the stack is an ordinary item, and the result is the key's string
            // form.
            return key == null ? Optional.empty() : Optional.of(key.asString());
        } catch (RuntimeException | LinkageError exception) {
            faultHandler.failed(exception);
            return Optional.empty();
        }
    }

    @EventHandler
    public void onReload(CraftEngineReloadEvent event) {
        // The guard keeps a failing refresh from escaping into CraftEngine's reload.
        faultHandler.guard(refreshCallback);
    }
}

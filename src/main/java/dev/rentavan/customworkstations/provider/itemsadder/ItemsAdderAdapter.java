/*
 * Adapts ItemsAdder's item API to the ProviderAdapter contract. It builds item stacks from
 * namespaced ids and maps stacks back to ids. Readiness needs two things: the fault handler must
 * report operational, and ItemsAdder must report its items loaded. Errors thrown by ItemsAdder
 * while its registry is still loading are reported as not-ready and are not recorded as faults;
 * errors after loading go to the fault handler. When ItemsAdder fires its load-data event, the
 * refresh callback runs inside the fault handler's guard, which requires this object to be
 * registered as a Bukkit listener.
 */
package dev.rentavan.customworkstations.provider.itemsadder;

import dev.lone.itemsadder.api.CustomStack;
import dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent;
import dev.lone.itemsadder.api.ItemsAdder;
import dev.rentavan.customworkstations.config.ProviderId;
import dev.rentavan.customworkstations.provider.IntegrationFaultHandler;
import dev.rentavan.customworkstations.provider.ProviderAdapter;
import dev.rentavan.customworkstations.provider.ProviderItemAmountException;
import dev.rentavan.customworkstations.provider.ProviderItemException;
import dev.rentavan.customworkstations.provider.ProviderNotReadyException;

import java.util.Optional;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

public final class ItemsAdderAdapter implements ProviderAdapter, Listener {
    private final Runnable refreshCallback;
    private final IntegrationFaultHandler faultHandler;
    private final ItemsAdderLoadState loadState;

    public ItemsAdderAdapter(Runnable refreshCallback, IntegrationFaultHandler faultHandler) {
        this.refreshCallback = refreshCallback;
        this.faultHandler = faultHandler;
        // The method reference delays each ItemsAdder.areItemsLoaded call until ready() is asked,
        // so building the adapter does not call into ItemsAdder.
        this.loadState = new ItemsAdderLoadState(ItemsAdderAdapter::itemsLoaded);
    }

    @Override
    public ProviderId providerId() {
        return ProviderId.ITEMSADDER;
    }

    @Override
    public boolean operational() {
        return faultHandler.operational();
    }

    @Override
    public boolean ready() {
        // The && short-circuits, so the load probe is never called while the fault handler reports
        // not operational.
        return operational() && loadState.ready();
    }

    @Override
    public ItemStack createItem(String itemId, int amount) throws ProviderItemException {
        // Fails fast with ProviderNotReadyException before any CustomStack lookup.
        requireReady();
        try {
            CustomStack customStack = CustomStack.getInstance(itemId);
            if (customStack == null) {
                throw new ProviderItemException(
                        "ItemsAdder item '" + itemId + "' is not registered");
            }

            ItemStack registeredItem = customStack.getItemStack();
            // The amount is set on the clone, not on the stack ItemsAdder returned.
            ItemStack result = registeredItem.clone();
            // Checks against the clone's max stack size: with a max of 16, amounts 1 to 16 pass,
            // while 0 or 17 throw ProviderItemAmountException.
            validateAmount(result, itemId, amount);
            result.setAmount(amount);
            return result;
        } catch (ProviderItemException exception) {
            // The unregistered and amount exceptions are rethrown unchanged, so the catch below
            // neither wraps them nor reports them as faults.
            throw exception;
        } catch (RuntimeException | LinkageError exception) {
            // A failure while items are not yet loaded is treated as a loading race: the caller
            // gets not-ready and the fault handler is not told.
            if (!loadState.ready()) {
                throw new ProviderNotReadyException(
                        "ItemsAdder is still loading its item registry");
            }
            faultHandler.failed(exception);
            // The original error is kept as the cause.
            throw new ProviderItemException(
                    "ItemsAdder could not build item '" + itemId + "'", exception);
        }
    }

    @Override
    public Optional<String> identifyItem(ItemStack itemStack) {
        // Null, air or a not-ready adapter return empty without any ItemsAdder call.
        if (itemStack == null || itemStack.getType().isAir() || !ready()) {
            return Optional.empty();
        }

        try {
            CustomStack customStack = CustomStack.byItemStack(itemStack);
            return customStack == null
                    ? Optional.empty()
                    : Optional.of(customStack.getNamespacedID());
        } catch (RuntimeException | LinkageError exception) {
            // Both branches return empty; they differ only in whether the error reaches the fault
            // handler.
            if (!loadState.ready()) {
                return Optional.empty();
            }
            faultHandler.failed(exception);
            return Optional.empty();
        }
    }

    @EventHandler
    public void onItemsLoaded(ItemsAdderLoadDataEvent event) {
        faultHandler.guard(refreshCallback);
    }

    private void requireReady() throws ProviderNotReadyException {
        if (!ready()) {
            throw new ProviderNotReadyException("ItemsAdder is still loading its item registry");
        }
    }

    private static boolean itemsLoaded() {
        return ItemsAdder.areItemsLoaded();
    }

    private void validateAmount(ItemStack itemStack, String itemId, int amount) throws ProviderItemException {
        // The valid range is 1 to getMaxStackSize() inclusive.
        if (amount < 1 || amount > itemStack.getMaxStackSize()) {
            throw new ProviderItemAmountException(itemId, amount, itemStack.getMaxStackSize());
        }
    }
}

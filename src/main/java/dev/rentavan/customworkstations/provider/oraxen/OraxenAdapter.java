/*
 * Connects Oraxen items to the plugin's provider interface, translating in both directions between
 * portable item ids and Oraxen's native item keys through the FlatItemIdResolver. createItem asks
 * the resolver for candidate native keys, takes the first one Oraxen has registered, records that
 * binding, then builds and sizes the stack. inspectItem, identifyItem and matches go the other
 * way, from a stack to its native key and then to a portable id. The resolver's bindings are
 * shared state: the Oraxen items-loaded event and clearIdentityMappings both wipe them. Unexpected
 * Oraxen errors are reported to the fault handler, which also decides operational().
 */
package dev.rentavan.customworkstations.provider.oraxen;

import dev.rentavan.customworkstations.config.ProviderId;
import dev.rentavan.customworkstations.provider.FlatItemIdResolver;
import dev.rentavan.customworkstations.provider.IntegrationFaultHandler;
import dev.rentavan.customworkstations.provider.ProviderAdapter;
import dev.rentavan.customworkstations.provider.ProviderItemAmountException;
import dev.rentavan.customworkstations.provider.ProviderItemException;
import dev.rentavan.customworkstations.provider.ProviderItemIdentity;

import io.th0rgal.oraxen.api.OraxenItems;
import io.th0rgal.oraxen.api.events.OraxenItemsLoadedEvent;
import io.th0rgal.oraxen.items.ItemBuilder;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

public final class OraxenAdapter implements ProviderAdapter, Listener {

    /**
     * Runs inside the fault handler's guard each time Oraxen announces that its items have loaded.
     */
    private final Runnable refreshCallback;
    private final IntegrationFaultHandler faultHandler;
    private final FlatItemIdResolver itemIds;

    public OraxenAdapter(
            Runnable refreshCallback,
            IntegrationFaultHandler faultHandler,
            FlatItemIdResolver itemIds
    ) {
        this.refreshCallback = refreshCallback;
        this.faultHandler = faultHandler;
        this.itemIds = itemIds;
    }

    @Override
    public ProviderId providerId() {
        return ProviderId.ORAXEN;
    }

    @Override
    public boolean operational() {
        return faultHandler.operational();
    }

    @Override
    public ItemStack createItem(String itemId, int amount) throws ProviderItemException {
        List<String> candidates;
        try {
            // The resolver rejects a malformed id with IllegalArgumentException, which is wrapped
            // so callers only see ProviderItemException.
            candidates = itemIds.candidates(itemId);
        } catch (IllegalArgumentException exception) {
            throw new ProviderItemException(
                    "Invalid Oraxen item id '" + itemId + "': " + exception.getMessage(),
                    exception
            );
        }
        try {
            ItemBuilder builder = null;
            String nativeId = null;
            // Candidates are tried in list order and the first key Oraxen returns a builder for
            // wins, so the resolver's ordering decides precedence.
            for (String candidate : candidates) {
                builder = OraxenItems.getItemById(candidate);
                if (builder != null) {
                    nativeId = candidate;
                    break;
                }
            }
            if (builder == null) {
                throw new ProviderItemException(
                        "Oraxen item '" + itemId + "' is not registered; tried " + quoted(candidates)
                );
            }
            // bind returns false when this native key is already tied to a different portable id;
            // the message names that id, or says "another namespace" when the resolver reports
            // none.
            if (!itemIds.bind(itemId, nativeId)) {
                String existing = itemIds.portableId(nativeId).orElse("another namespace");
                throw new ProviderItemException(
                        "Oraxen item key '" + nativeId + "' is ambiguous between '" + existing
                                + "' and '" + itemId + "'; rename the provider keys to their namespace__id form"
                );
            }
            // The stack is built before the amount check because the maximum stack size is read
            // from the built item.
            ItemStack result = builder.build();
            validateAmount(result, itemId, amount);
            result.setAmount(amount);
            return result;
        } catch (ProviderItemException exception) {
            throw exception;
        } catch (RuntimeException | LinkageError exception) {
            faultHandler.failed(exception);
            throw new ProviderItemException("Oraxen could not build item '" + itemId + "'", exception);
        }
    }

    @Override
    public Optional<String> identifyItem(ItemStack itemStack) {
        return inspectItem(itemStack).itemId();
    }

    @Override
    public ProviderItemIdentity inspectItem(ItemStack itemStack) {
        // Null and air stacks are answered without calling Oraxen.
        if (itemStack == null || itemStack.getType().isAir()) {
            return ProviderItemIdentity.notOwned();
        }
        try {
            String nativeId = OraxenItems.getIdByItem(itemStack);
            // A stack Oraxen recognises counts as owned even if the resolver has no portable id
            // for its key; the identity then carries an empty id.
            return nativeId == null
                    ? ProviderItemIdentity.notOwned()
                    : ProviderItemIdentity.owned(itemIds.portableId(nativeId));
        } catch (RuntimeException | LinkageError exception) {
            faultHandler.failed(exception);
            return ProviderItemIdentity.notOwned();
        }
    }

    @Override
    public boolean matches(ItemStack itemStack, String itemId) {
        if (itemStack == null || itemStack.getType().isAir()) {
            return false;
        }
        try {
            String nativeId = OraxenItems.getIdByItem(itemStack);
            return nativeId != null && itemIds.matches(itemId, nativeId);
        } catch (IllegalArgumentException exception) {
            return false;
        } catch (RuntimeException | LinkageError exception) {
            faultHandler.failed(exception);
            return false;
        }
    }

    @Override
    public void clearIdentityMappings() {
        itemIds.clear();
    }

    @EventHandler
    public void onItemsLoaded(OraxenItemsLoadedEvent event) {
        // Bindings are cleared before the refresh so that lookups made during it bind against the
        // newly loaded item set.
        itemIds.clear();
        faultHandler.guard(refreshCallback);
    }

    /**
     * For example, ["a", "b"] becomes "'a' or 'b'".
     */
    private String quoted(List<String> candidates) {
        return candidates.stream()
                .map(candidate -> "'" + candidate + "'")
                .collect(Collectors.joining(" or "));
    }

    private void validateAmount(ItemStack itemStack, String itemId, int amount)
            throws ProviderItemException {
        // With a maximum stack size of 64, amounts 0 and 65 are rejected and 1 through 64 are
        // accepted.
        if (amount < 1 || amount > itemStack.getMaxStackSize()) {
            throw new ProviderItemAmountException(itemId, amount, itemStack.getMaxStackSize());
        }
    }
}

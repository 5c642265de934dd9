/*
 * Turns main-hand right clicks into item-trigger interactions. The event is filtered first, then
 * the held item is identified by whichever providers are currently enabled for item triggers. A
 * recognised item is passed to the machine interaction handler with the player and the held hotbar
 * slot. When the handler reports that it handled the click, block and item use are both denied so
 * vanilla behaviour does not also run, and the main hand swings as feedback. Items matched by the
 * reserved predicate never act as triggers.
 */
package dev.rentavan.customworkstations.provider;

import dev.rentavan.customworkstations.config.ProviderId;
import dev.rentavan.customworkstations.config.TriggerProviderId;
import dev.rentavan.customworkstations.config.TriggerType;
import dev.rentavan.customworkstations.trigger.ItemAnchor;
import dev.rentavan.customworkstations.trigger.TriggerInteraction;
import dev.rentavan.customworkstations.trigger.TriggerKey;

import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class BukkitTriggerListener implements Listener {

    private final ProviderRegistry providers;

    private final MachineInteractionHandler interactionHandler;

    private final Supplier<Set<ProviderId>> itemTriggerProviders;

    private final Predicate<ItemStack> reservedItem;

    public BukkitTriggerListener(final ProviderRegistry providers, final MachineInteractionHandler interactionHandler, final Supplier<Set<ProviderId>> itemTriggerProviders, final Predicate<ItemStack> reservedItem) {
        this.providers = providers;
        this.interactionHandler = interactionHandler;
        this.itemTriggerProviders = itemTriggerProviders;
        this.reservedItem = reservedItem;
    }

    /**
     * HIGHEST priority runs after lower-priority listeners, so accepts sees any denial they made
     * and skips those clicks.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(final PlayerInteractEvent event) {
        if (!BukkitTriggerListener.accepts(event)) {
            return;
        }

        // The reserved check comes first, so a reserved item is never passed to the providers.
        if (!this.reservedItem.test(event.getItem())
                && this.interactItem(event.getPlayer(), event.getItem())) {
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setUseItemInHand(Event.Result.DENY);
            event.getPlayer().swingMainHand();
        }
    }

    /**
     * Passes only main-hand clicks whose item use is not already denied. A block right click also
     * needs block use not denied, an air right click always passes, and left clicks and physical
     * actions fail. For example, an off-hand right click on a block returns false.
     */
    static boolean accepts(final PlayerInteractEvent event) {
        return event.getHand() == EquipmentSlot.HAND
                && event.useItemInHand() != Event.Result.DENY
                && switch (event.getAction()) {
                    case RIGHT_CLICK_BLOCK -> event.useInteractedBlock() != Event.Result.DENY;
                    case RIGHT_CLICK_AIR -> true;
                    default -> false;
                };
    }

    /**
     * The supplier is read on every click, so a changed provider set applies to the next event. An
     * empty result from identify, meaning no enabled provider knows the item, gives false. The key
     * joins the ITEM type, the trigger id derived from the item's provider, and the item id.
     */
    private boolean interactItem(final Player player, final ItemStack itemStack) {
        return this.providers.identify(itemStack, this.itemTriggerProviders.get()).map((item) -> this.interactionHandler.interact(player, new TriggerInteraction(new TriggerKey(TriggerType.ITEM, TriggerProviderId.fromItemProvider(item.provider()), item.itemId()), new ItemAnchor(player.getUniqueId(), player.getInventory().getHeldItemSlot()), null))).orElse(false);
    }
}

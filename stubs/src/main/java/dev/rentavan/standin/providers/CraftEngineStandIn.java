// Stand-in for the CraftEngine plug-in (not CraftEngine's code): registered as "CraftEngine"; its items come from
// items.yml (format in PackPlugin, ids namespace:id); kinds block and furniture (an ItemDisplay, the base entity).
package dev.rentavan.standin.providers;

import java.util.UUID;

import net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent;
import net.momirealms.craftengine.bukkit.api.event.CustomBlockBreakEvent;
import net.momirealms.craftengine.bukkit.api.event.CustomBlockInteractEvent;
import net.momirealms.craftengine.bukkit.api.event.FurnitureBreakEvent;
import net.momirealms.craftengine.bukkit.api.event.FurnitureInteractEvent;
import net.momirealms.craftengine.bukkit.entity.furniture.Furniture;
import net.momirealms.craftengine.core.entity.player.InteractionHand;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Maps the pack plugin's hooks for a player using or breaking a CraftEngine block or furniture
 * onto CraftEngine's events, passing the entry's id as a Key.
 */
public final class CraftEngineStandIn extends PackPlugin {
    private static CraftEngineStandIn current;

    public CraftEngineStandIn() {
        current = this;
    }

    /** The stand-in of the running server (the API's static methods read it). */
    public static CraftEngineStandIn current() {
        return current;
    }

    private record PlacedFurniture(Key id, UUID uuid) implements Furniture {
    }

    @Override
    protected Event loadedEvent() {
        return new CraftEngineReloadEvent();
    }

    @Override
    protected boolean interactBlock(Player player, Block block, Entry entry, Action action, EquipmentSlot hand) {
        Key id = Key.of(entry.id());
        // The action argument is ignored: every block use is reported as RIGHT_CLICK, while
        // CraftEngine reports a left click as LEFT_CLICK.
        return cancelled(new CustomBlockInteractEvent(player, block, () -> id,
                CustomBlockInteractEvent.Action.RIGHT_CLICK, hand(hand)));
    }

    @Override
    protected boolean interactFurniture(Player player, Entity entity, Entry entry, EquipmentSlot hand) {
        return cancelled(new FurnitureInteractEvent(player, furniture(entity, entry), hand(hand), entity.getLocation()));
    }

    @Override
    protected boolean breakBlock(Player player, Block block, Entry entry) {
        Key id = Key.of(entry.id());
        return cancelled(new CustomBlockBreakEvent(block, () -> id));
    }

    @Override
    protected boolean breakEntity(Player player, Entity entity, Entry entry) {
        return cancelled(new FurnitureBreakEvent(furniture(entity, entry)));
    }

    private static Furniture furniture(Entity entity, Entry entry) {
        return new PlacedFurniture(Key.of(entry.id()), entity.getUniqueId());
    }

    private static InteractionHand hand(EquipmentSlot hand) {
        return hand == EquipmentSlot.HAND ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }
}

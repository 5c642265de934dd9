// Stand-in for the ItemsAdder plug-in (not ItemsAdder's code): registered as "ItemsAdder"; its items come from
// items.yml (format in PackPlugin); kinds block, furniture (an ItemDisplay) and entity (an ArmorStand). As the real
// one loads its data in the background after the server has started, its items are ready (areItemsLoaded) and
// ItemsAdderLoadDataEvent fires two ticks after enable, not during it.
package dev.rentavan.standin.providers;

import dev.lone.itemsadder.api.CustomFurniture;
import dev.lone.itemsadder.api.Events.CustomBlockBreakEvent;
import dev.lone.itemsadder.api.Events.CustomBlockInteractEvent;
import dev.lone.itemsadder.api.Events.CustomEntityDeathEvent;
import dev.lone.itemsadder.api.Events.FurnitureBreakEvent;
import dev.lone.itemsadder.api.Events.FurnitureInteractEvent;
import dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent;

import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public final class ItemsAdderStandIn extends PackPlugin {
    private static ItemsAdderStandIn current;

    public ItemsAdderStandIn() {
        current = this;
    }

    /** The stand-in of the running server (the API's static methods read it). */
    public static ItemsAdderStandIn current() {
        return current;
    }

    @Override
    protected Event loadedEvent() {
        return new ItemsAdderLoadDataEvent();
    }

    @Override
    protected long loadDelayTicks() {
        return 2;
    }

    @Override
    protected Class<? extends Entity> entityType(Kind kind) {
        return kind == Kind.ENTITY ? ArmorStand.class : super.entityType(kind);
    }

    @Override
    protected boolean interactBlock(Player player, Block block, Entry entry, Action action, EquipmentSlot hand) {
        return cancelled(new CustomBlockInteractEvent(player, action, block, hand, entry.id()));
    }

    @Override
    protected boolean interactFurniture(Player player, Entity entity, Entry entry, EquipmentSlot hand) {
        return cancelled(new FurnitureInteractEvent(player, Action.RIGHT_CLICK_AIR,
                new CustomFurniture(entry.id(), entity), entity, entry.id()));
    }

    @Override
    protected boolean breakBlock(Player player, Block block, Entry entry) {
        return cancelled(new CustomBlockBreakEvent(player, block, entry.id()));
    }

    @Override
    protected boolean breakEntity(Player player, Entity entity, Entry entry) {
        if (entry.kind() == Kind.ENTITY) {
            return cancelled(new CustomEntityDeathEvent(entity, entry.id()));
        }
        return cancelled(new FurnitureBreakEvent(player, new CustomFurniture(entry.id(), entity), entity, entry.id()));
    }
}

// Stand-in for the Nexo plug-in (not Nexo's code): registered as "Nexo"; its items come from items.yml (format in
// PackPlugin, flat ids); kinds block and furniture (an ItemDisplay, Nexo's furniture base entity).
package dev.rentavan.standin.providers;

import com.nexomc.nexo.api.events.NexoItemsLoadedEvent;
import com.nexomc.nexo.api.events.custom_block.NexoBlockBreakEvent;
import com.nexomc.nexo.api.events.custom_block.NexoBlockInteractEvent;
import com.nexomc.nexo.api.events.furniture.NexoFurnitureBreakEvent;
import com.nexomc.nexo.api.events.furniture.NexoFurnitureInteractEvent;
import com.nexomc.nexo.mechanics.Mechanic;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public final class NexoStandIn extends PackPlugin {
    private static NexoStandIn current;

    public NexoStandIn() {
        current = this;
    }

    /** The stand-in of the running server (the API's static methods read it). */
    public static NexoStandIn current() {
        return current;
    }

    @Override
    protected Event loadedEvent() {
        return new NexoItemsLoadedEvent();
    }

    @Override
    protected boolean interactBlock(Player player, Block block, Entry entry, Action action, EquipmentSlot hand) {
        return cancelled(new NexoBlockInteractEvent(new Mechanic(entry.id()), player, block, action, hand));
    }

    @Override
    protected boolean interactFurniture(Player player, Entity entity, Entry entry, EquipmentSlot hand) {
        return cancelled(new NexoFurnitureInteractEvent(new Mechanic(entry.id()), (ItemDisplay) entity, player, hand));
    }

    /**
     * Neither break event gets the player passed in, unlike Nexo, whose block and furniture break
     * events carry the player who broke them.
     */
    @Override
    protected boolean breakBlock(Player player, Block block, Entry entry) {
        return cancelled(new NexoBlockBreakEvent(new Mechanic(entry.id()), block));
    }

    @Override
    protected boolean breakEntity(Player player, Entity entity, Entry entry) {
        return cancelled(new NexoFurnitureBreakEvent(new Mechanic(entry.id()), (ItemDisplay) entity));
    }
}

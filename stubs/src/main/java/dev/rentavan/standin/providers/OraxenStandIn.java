// Stand-in for the Oraxen plug-in (not Oraxen's code): registered as "Oraxen"; its items come from items.yml (format
// in PackPlugin, flat ids); kinds block and furniture (an ItemDisplay). A block's mechanic follows its placed block
// as in Oraxen: TRIPWIRE is a string block, CHORUS_PLANT a chorus block, anything else a note block.
package dev.rentavan.standin.providers;

import io.th0rgal.oraxen.api.events.OraxenItemsLoadedEvent;
import io.th0rgal.oraxen.api.events.chorusblock.OraxenChorusBlockBreakEvent;
import io.th0rgal.oraxen.api.events.chorusblock.OraxenChorusBlockInteractEvent;
import io.th0rgal.oraxen.api.events.furniture.OraxenFurnitureBreakEvent;
import io.th0rgal.oraxen.api.events.furniture.OraxenFurnitureInteractEvent;
import io.th0rgal.oraxen.api.events.noteblock.OraxenNoteBlockBreakEvent;
import io.th0rgal.oraxen.api.events.noteblock.OraxenNoteBlockInteractEvent;
import io.th0rgal.oraxen.api.events.stringblock.OraxenStringBlockBreakEvent;
import io.th0rgal.oraxen.api.events.stringblock.OraxenStringBlockInteractEvent;
import io.th0rgal.oraxen.mechanics.Mechanic;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public final class OraxenStandIn extends PackPlugin {
    private static OraxenStandIn current;

    public OraxenStandIn() {
        current = this;
    }

    /** The stand-in of the running server (the API's static methods read it). */
    public static OraxenStandIn current() {
        return current;
    }

    @Override
    protected Event loadedEvent() {
        return new OraxenItemsLoadedEvent();
    }

    @Override
    protected boolean interactBlock(Player player, Block block, Entry entry, Action action, EquipmentSlot hand) {
        Mechanic mechanic = new Mechanic(entry.id());
        return cancelled(switch (entry.block().name()) {
            case "TRIPWIRE" -> new OraxenStringBlockInteractEvent(mechanic, player, block, hand);
            case "CHORUS_PLANT" -> new OraxenChorusBlockInteractEvent(mechanic, player, block, hand);
            default -> new OraxenNoteBlockInteractEvent(mechanic, player, block, action, hand);
        });
    }

    @Override
    protected boolean interactFurniture(Player player, Entity entity, Entry entry, EquipmentSlot hand) {
        return cancelled(new OraxenFurnitureInteractEvent(new Mechanic(entry.id()), entity, player, null, hand));
    }

    /**
     * The player argument is ignored here, unlike Oraxen, whose note block and string block break
     * events carry the breaking player.
     */
    @Override
    protected boolean breakBlock(Player player, Block block, Entry entry) {
        Mechanic mechanic = new Mechanic(entry.id());
        return cancelled(switch (entry.block().name()) {
            case "TRIPWIRE" -> new OraxenStringBlockBreakEvent(mechanic, block);
            case "CHORUS_PLANT" -> new OraxenChorusBlockBreakEvent(mechanic, block);
            default -> new OraxenNoteBlockBreakEvent(mechanic, block);
        });
    }

    @Override
    protected boolean breakEntity(Player player, Entity entity, Entry entry) {
        return cancelled(new OraxenFurnitureBreakEvent(new Mechanic(entry.id()), entity, null));
    }
}

// Stand-in for ItemsAdder's API type dev.lone.itemsadder.api.CustomFurniture (not ItemsAdder's code): only what CustomWorkstations calls.
package dev.lone.itemsadder.api;

import dev.rentavan.standin.providers.ItemsAdderStandIn;
import dev.rentavan.standin.providers.PackPlugin;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class CustomFurniture extends CustomStack {
    private final Entity entity;

    public CustomFurniture(String namespacedId, Entity entity) {
        super(namespacedId);
        this.entity = entity;
    }

    /** The placed furniture standing in that block, or null. */
    public static CustomFurniture byAlreadySpawned(Block block) {
        return byAlreadySpawned(ItemsAdderStandIn.current().furnitureIn(block));
    }

    /** The placed furniture this entity is, or null. */
    public static CustomFurniture byAlreadySpawned(Entity entity) {
        PackPlugin plugin = ItemsAdderStandIn.current();
        PackPlugin.Entry entry = plugin.entry(plugin.entityId(entity));
        return entry == null || entry.kind() != PackPlugin.Kind.FURNITURE ? null : new CustomFurniture(entry.id(), entity);
    }

    public Entity getEntity() {
        return entity;
    }
}

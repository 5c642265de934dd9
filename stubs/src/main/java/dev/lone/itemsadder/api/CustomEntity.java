// Stand-in for ItemsAdder's API type dev.lone.itemsadder.api.CustomEntity (not ItemsAdder's code): only what CustomWorkstations calls.
package dev.lone.itemsadder.api;

import dev.rentavan.standin.providers.ItemsAdderStandIn;
import dev.rentavan.standin.providers.PackPlugin;

import org.bukkit.entity.Entity;

public class CustomEntity {
    private final String namespacedId;
    private final Entity entity;

    public CustomEntity(String namespacedId, Entity entity) {
        this.namespacedId = namespacedId;
        this.entity = entity;
    }

    /** The placed custom entity this entity is, or null. */
    public static CustomEntity byAlreadySpawned(Entity entity) {
        PackPlugin plugin = ItemsAdderStandIn.current();
        PackPlugin.Entry entry = plugin.entry(plugin.entityId(entity));
        return entry == null || entry.kind() != PackPlugin.Kind.ENTITY ? null : new CustomEntity(entry.id(), entity);
    }

    public Entity getEntity() {
        return entity;
    }

    public String getNamespacedID() {
        return namespacedId;
    }
}

// Part of the stand-in server (not Paper's code): a flat world (stone below y 64, air above unless set) with entities.
package dev.rentavan.standin.world;

import dev.rentavan.standin.StandInWorlds;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

public final class StandInWorld implements World {
    private final StandInWorlds worlds;
    private final String name;
    private final UUID id;
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final Map<UUID, StandInEntity> entities = new LinkedHashMap<>();

    public StandInWorld(StandInWorlds worlds, String name) {
        this.worlds = worlds;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("World:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public StandInWorlds worlds() {
        return worlds;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return id;
    }

    Material typeAt(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), y < 64 ? Material.STONE : Material.AIR);
    }

    void setTypeAt(int x, int y, int z, Material type) {
        blocks.put(List.of(x, y, z), type);
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        StandInEntity created;
        // Only armor stands, item displays and item frames can be spawned here, and any other
        // class throws; Paper spawns any spawnable entity class.
        if (type.isAssignableFrom(StandInArmorStand.class)) {
            created = new StandInArmorStand(this, location);
        } else if (type.isAssignableFrom(StandInItemDisplay.class)) {
            created = new StandInItemDisplay(this, location);
        } else if (type.isAssignableFrom(StandInItemFrame.class)) {
            created = new StandInItemFrame(this, location, EntityType.ITEM_FRAME);
        } else {
            throw new IllegalArgumentException("The stand-in server cannot spawn " + type.getName());
        }
        T entity = type.cast(created);
        if (function != null) {
            function.accept(entity);
        }
        add(created);
        return entity;
    }

    @Override
    public Item dropItem(Location location, ItemStack item, Consumer<? super Item> function) {
        StandInItem dropped = new StandInItem(this, location, item);
        if (function != null) {
            function.accept(dropped);
        }
        add(dropped);
        worlds.print("[drop] " + StandInWorlds.describe(item) + " at " + StandInWorlds.format(location)
                + " (" + dropped.getUniqueId() + ")");
        return dropped;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lands exactly at the given location, unlike Paper, which adds a small random
        // offset.
        return dropItem(location, item, null);
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z,
            Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (StandInEntity entity : List.copyOf(entities.values())) {
            Location at = entity.position();
            // Only the entity's position is tested against the half-widths, whereas Paper tests
            // each entity's bounding box for overlap with the box around the location.
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z && (filter == null || filter.test(entity))) {
                found.add(entity);
            }
        }
        return found;
    }

    @Override
    public Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (StandInEntity entity : List.copyOf(entities.values())) {
            Location at = entity.position();
            // Only the entity's position has to lie in the box; Paper checks each entity's
            // bounding box for overlap instead.
            if (box.contains(at.getX(), at.getY(), at.getZ()) && (filter == null || filter.test(entity))) {
                found.add(entity);
            }
        }
        return found;
    }

    @Override
    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        worlds.print("[sound world] " + sound + " at " + StandInWorlds.format(location) + " (" + category + ", volume "
                + volume + ", pitch " + pitch + ")");
    }

    void add(StandInEntity entity) {
        entities.put(entity.getUniqueId(), entity);
    }

    void removeEntity(StandInEntity entity) {
        entities.remove(entity.getUniqueId(), entity);
    }

    public StandInEntity entity(UUID id) {
        return entities.get(id);
    }

    public Collection<StandInEntity> entities() {
        return List.copyOf(entities.values());
    }

    @Override
    public String toString() {
        return "StandInWorld{" + name + "}";
    }
}

// Part of the stand-in server (not Paper's code): an entity of a stand-in world; nothing reads its flags, so the setters keep none.
package dev.rentavan.standin.world;

import dev.rentavan.standin.StandInWorlds;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataContainer;

public class StandInEntity implements Entity {
    private final UUID id;
    private final EntityType type;
    private final PersistentDataContainer data = new dev.rentavan.standin.item.StandInDataContainer();
    private StandInWorld world;
    private Location location;
    private long spawnTick;
    private boolean removed;
    boolean dead;

    StandInEntity(StandInWorld world, Location location, EntityType type) {
        this(world, location, type, UUID.randomUUID());
    }

    StandInEntity(StandInWorld world, Location location, EntityType type, UUID id) {
        this.world = world;
        this.location = new Location(world, location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
        this.type = type;
        this.id = id;
        this.spawnTick = world.worlds().server().currentTick();
    }

    StandInWorlds worlds() {
        return world.worlds();
    }

    StandInWorld world() {
        return world;
    }

    /** The live position (no copy), for the world's searches. */
    Location position() {
        return location;
    }

    /** Moves the entity (same world, or another stand-in world). */
    public boolean teleport(Location to) {
        StandInWorld target = to.getWorld() instanceof StandInWorld other ? other : world;
        if (target != world && !removed) {
            world.removeEntity(this);
            target.add(this);
        }
        world = target;
        location = new Location(target, to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
        // Always true, and no teleport event fires, unlike Paper, where a cancelled
        // EntityTeleportEvent or PlayerTeleportEvent makes teleport return false.
        return true;
    }

    void revive() {
        removed = false;
        dead = false;
        spawnTick = worlds().server().currentTick();
    }

    void detach() {
        removed = true;
        world.removeEntity(this);
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public boolean isValid() {
        return !removed && !dead;
    }

    @Override
    public boolean isDead() {
        return removed || dead;
    }

    @Override
    public void remove() {
        detach();
    }

    @Override
    public void playEffect(EntityEffect effect) {
        worlds().print("[effect] " + effect + " on " + type + " " + id);
    }

    @Override
    public int getTicksLived() {
        return (int) Math.max(1, worlds().server().currentTick() - spawnTick);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
    }

    @Override
    public void setGravity(boolean gravity) {
    }

    @Override
    public void setInvulnerable(boolean flag) {
    }

    @Override
    public void setPersistent(boolean persistent) {
    }

    @Override
    public void setSilent(boolean flag) {
    }

    @Override
    public String getName() {
        // Gives the lower-case enum name, such as zombie, unlike Paper, which gives the custom
        // name or the entity type's display name.
        return type.name().toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public boolean hasPermission(String name) {
        return worlds().server().getPluginManager().permissionValue(isOp(), Map.of(), name);
    }

    public boolean isOp() {
        return false;
    }

    /** Non-player entities drop their messages, as on a real server. */
    @Override
    public void sendMessage(Component message) {
    }

    @Override
    public String toString() {
        return type + "{" + id + "}";
    }
}

// Stand-in for the Paper 1.21 API type org.bukkit.entity.Entity (not Paper's code): only what the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;

/** An entity in a world. */
public interface Entity extends CommandSender {
    UUID getUniqueId();

    EntityType getType();

    /** A copy of the entity's location. */
    Location getLocation();

    World getWorld();

    boolean isValid();

    boolean isDead();

    void remove();

    void playEffect(EntityEffect effect);

    int getTicksLived();

    PersistentDataContainer getPersistentDataContainer();

    void setCustomNameVisible(boolean flag);

    void setGravity(boolean gravity);

    void setInvulnerable(boolean flag);

    void setPersistent(boolean persistent);

    void setSilent(boolean flag);
}

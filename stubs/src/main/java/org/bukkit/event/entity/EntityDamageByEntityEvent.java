// Stand-in for the Paper 1.21 API type org.bukkit.event.entity.EntityDamageByEntityEvent (not Paper's code): only what the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** An entity is damaged by another entity (delivered to EntityDamageEvent handlers). */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, double damage) {
        super(damagee, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}

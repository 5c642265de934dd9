// Stand-in for the Paper 1.21 API type org.bukkit.event.player.PlayerQuitEvent (not Paper's code): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player quits. */
public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public PlayerQuitEvent(Player player) {
        super(player);
    }
}

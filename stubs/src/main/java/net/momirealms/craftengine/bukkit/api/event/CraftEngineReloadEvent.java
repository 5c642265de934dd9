// Stand-in for CraftEngine's API type net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent (not CraftEngine's code): only what CustomWorkstations calls.
package net.momirealms.craftengine.bukkit.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class CraftEngineReloadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    public CraftEngineReloadEvent() {
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

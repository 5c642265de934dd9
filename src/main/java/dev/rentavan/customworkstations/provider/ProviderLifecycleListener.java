/*
 * Bukkit listener that passes the name of each plugin being enabled or disabled to the matching
 * handler given at construction. The two handlers are fixed once built, and each event calls only
 * one of them, with just the plugin name.
 */
package dev.rentavan.customworkstations.provider;

import java.util.function.Consumer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;

public final class ProviderLifecycleListener implements Listener {

    private final Consumer<String> enableHandler;
    private final Consumer<String> disableHandler;

    public ProviderLifecycleListener(Consumer<String> enableHandler, Consumer<String> disableHandler) {
        this.enableHandler = enableHandler;
        this.disableHandler = disableHandler;
    }

    /**
     * MONITOR priority makes this run after the event's handlers at every other priority.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginEnable(PluginEnableEvent event) {
        enableHandler.accept(event.getPlugin().getName());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginDisable(PluginDisableEvent event) {
        disableHandler.accept(event.getPlugin().getName());
    }
}

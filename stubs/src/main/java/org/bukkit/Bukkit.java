// Stand-in for the Paper 1.21 API type org.bukkit.Bukkit (not Paper's code): only what the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.ServicesManager;

/** Static access to the current {@link Server}; each method delegates to the same-named server method. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    /** Sets the current server; may be called again (each test boots a new server), null clears it. */
    public static void setServer(Server newServer) {
        server = newServer;
    }

    private static Server server() {
        Server current = server;
        if (current == null) {
            throw new IllegalStateException("No server is running");
        }
        return current;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server().getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return server().getPlayer(id);
    }

    public static Player getPlayerExact(String name) {
        return server().getPlayerExact(name);
    }

    public static Entity getEntity(UUID id) {
        return server().getEntity(id);
    }

    public static World getWorld(UUID id) {
        return server().getWorld(id);
    }

    public static ServicesManager getServicesManager() {
        return server().getServicesManager();
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return server().createInventory(owner, size, title);
    }

    public static <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz) {
        return server().getTag(registry, tag, clazz);
    }

    public static boolean isOwnedByCurrentRegion(Location location) {
        return server().isOwnedByCurrentRegion(location);
    }

    public static boolean isOwnedByCurrentRegion(Entity entity) {
        return server().isOwnedByCurrentRegion(entity);
    }

    public static boolean isPrimaryThread() {
        return server().isPrimaryThread();
    }
}

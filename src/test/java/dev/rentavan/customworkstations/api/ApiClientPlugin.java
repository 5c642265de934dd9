/*
 * A test plug-in that, on enable, fetches CustomWorkstationsApi from the ServicesManager and
 * registers itself as listener for workstation open and craft events. Each event is appended to
 * events as one space-separated line, with '-' for an open that carries no ingredient. The event's
 * cancelled flag is then set from cancel, so a test can flip cancel to veto the opens and crafts
 * that follow.
 */
package dev.rentavan.customworkstations.api;

import dev.rentavan.customworkstations.api.v1.CustomWorkstationsApi;
import dev.rentavan.customworkstations.api.v1.event.WorkstationCraftEvent;
import dev.rentavan.customworkstations.api.v1.event.WorkstationOpenEvent;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Another plug-in beside CustomWorkstations: loads the API from the ServicesManager and listens to its events. */
public final class ApiClientPlugin extends JavaPlugin implements Listener {
    CustomWorkstationsApi api;
    final List<String> events = new ArrayList<>();
    /**
     * Read on every event: true cancels it, and false clears the cancelled flag.
     */
    boolean cancel;

    @Override
    public void onEnable() {
        api = getServer().getServicesManager().load(CustomWorkstationsApi.class);
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onOpen(WorkstationOpenEvent event) {
        events.add("open " + event.getPlayer().getName() + ' ' + event.machineId() + ' ' + event.menu() + ' '
                + event.ingredientId().orElse("-"));
        event.setCancelled(cancel);
    }

    @EventHandler
    public void onCraft(WorkstationCraftEvent event) {
        events.add("craft " + event.getPlayer().getName() + ' ' + event.machineId() + ' ' + event.recipeId() + ' '
                + event.outputId() + ' ' + event.amount());
        event.setCancelled(cancel);
    }
}

// Stand-in server code (not any provider's code): the Bukkit listener of a pack provider stand-in plug-in, which
// turns right-clicks on its placed blocks and furniture into the provider's own interact events, as the real ones do.
package dev.rentavan.standin.providers;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;

final class PackListener implements Listener {
    private final PackPlugin plugin;

    PackListener(PackPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null
                && plugin.onUse(event.getPlayer(), event.getClickedBlock(), event.getAction(), event.getHand())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        if (plugin.onUse(event.getPlayer(), event.getRightClicked(), event.getHand())) {
            event.setCancelled(true);
        }
    }
}

// Part of the stand-in server (not Paper's code): a player: inventory, cursor, open view, permissions, messages.
package dev.rentavan.standin.world;

import dev.rentavan.standin.StandInWorlds;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.SoundCategory;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** One object per name for the whole server run, so its data container, inventory and grants outlive a quit. */
public final class StandInPlayer extends StandInLivingEntity implements Player, InventoryHolder {
    private final String name;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInView craftingView;
    private final Map<String, Boolean> grants = new LinkedHashMap<>();
    private boolean op;
    private boolean online;
    private GameMode gameMode = GameMode.SURVIVAL;
    private ItemStack cursor;
    private StandInView open;
    private StandInView closing;

    StandInPlayer(StandInWorld world, String name, UUID id) {
        super(world, spawnPoint(world), EntityType.PLAYER, id);
        this.name = name;
        StandInInventory crafting = new StandInInventory(InventoryType.CRAFTING, 5, this, Component.text("Crafting")) {
            @Override
            public InventoryType getType() {
                return gameMode == GameMode.CREATIVE ? InventoryType.CREATIVE : InventoryType.CRAFTING;
            }
        };
        craftingView = new StandInView(this, crafting, crafting.title(), true);
        detach();
    }

    static Location spawnPoint(StandInWorld world) {
        return new Location(world, 0.5, 64, 0.5, 0f, 0f);
    }

    void call(Event event) {
        worlds().server().getPluginManager().callEvent(event);
    }

    /** Brings the player online into its world (the join verb fires the event). */
    void connect() {
        online = true;
        revive();
        world().add(this);
    }

    /** Takes the player offline (the quit verb fires the events first). */
    void disconnect() {
        online = false;
        detach();
    }

    void setDead(boolean dead) {
        this.dead = dead;
    }

    void grant(String node, boolean value) {
        grants.put(node, value);
    }

    /** The cursor stack, null when empty. */
    ItemStack cursor() {
        return StandInInventory.empty(cursor) ? null : cursor;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String node) {
        return worlds().server().getPluginManager().permissionValue(op, grants, node);
    }

    @Override
    public void sendMessage(Component message) {
        worlds().print("[to " + name + "] " + StandInWorlds.plain(message));
    }

    @Override
    public EntityScheduler getScheduler() {
        return worlds().server().entityScheduler(this);
    }

    @Override
    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        worlds().print("[sound " + name + "] " + sound + " at " + StandInWorlds.format(location) + " (" + category
                + ", volume " + volume + ", pitch " + pitch + ")");
    }

    /**
     * Does nothing, unlike Paper, which plays the arm-swing animation to players who can see this
     * one.
     */
    @Override
    public void swingMainHand() {
    }

    @Override
    public StandInPlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(Material.AIR) : cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = StandInInventory.copy(item);
    }

    @Override
    public StandInView getOpenInventory() {
        return open == null ? craftingView : open;
    }

    /** Whether a window other than the player's own inventory is open. */
    boolean hasOpenWindow() {
        return open != null;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (!(inventory instanceof StandInInventory top) || inventory instanceof StandInPlayerInventory
                || top == craftingView.getTopInventory()) {
            return null;
        }
        StandInView view = new StandInView(this, top, top.title(), false);
        openInventory(view);
        return open == view ? view : null;
    }

    @Override
    public void openInventory(InventoryView view) {
        if (!(view instanceof StandInView standIn) || standIn.player != this || !online) {
            return;
        }
        closeInventory();
        // No InventoryOpenEvent fires before the window opens, unlike Paper, where a cancelled one
        // keeps the old window and openInventory returns null.
        open = standIn;
    }

    /**
     * Fires InventoryCloseEvent for the open window, then returns the cursor stack (and, as vanilla, whatever is
     * still in an anvil's two input slots) to the inventory, dropping what does not fit.
     */
    @Override
    public void closeInventory() {
        StandInView old = open;
        if (old == null || old == closing) {
            return;
        }
        closing = old;
        try {
            call(new InventoryCloseEvent(old));
        } finally {
            closing = null;
        }
        if (open == old) {
            open = null;
        }
        giveBack(cursor());
        cursor = null;
        if (old.getTopInventory() instanceof StandInAnvilInventory anvil) {
            for (int slot = 0; slot < 2; slot++) {
                giveBack(anvil.getItem(slot));
                anvil.clear(slot);
            }
        }
    }

    private void giveBack(ItemStack item) {
        ItemStack left = inventory.add(item);
        if (left != null) {
            world().dropItem(getLocation(), left, null);
        }
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        // No PlayerGameModeChangeEvent fires and no client is told, unlike Paper, where a
        // cancelled event leaves the mode unchanged.
        gameMode = mode;
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}

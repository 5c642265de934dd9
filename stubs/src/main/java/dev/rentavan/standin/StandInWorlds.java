// Part of the stand-in server (not Paper's code): its world, players and inventories, and the player verbs.
package dev.rentavan.standin;

import dev.rentavan.standin.world.PlayerVerbs;
import dev.rentavan.standin.world.StandInAnvilView;
import dev.rentavan.standin.world.StandInInventory;
import dev.rentavan.standin.world.StandInPlayer;
import dev.rentavan.standin.world.StandInWorld;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.view.AnvilView;

/** One flat world named "world"; players known by name for the server run, the online ones in join order. */
public final class StandInWorlds {
    private final StandInServer server;
    private final StandInWorld world;
    private final Map<String, StandInPlayer> known = new HashMap<>();
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();

    public StandInWorlds(StandInServer server) {
        this.server = server;
        this.world = new StandInWorld(this, "world");
        new PlayerVerbs(this).register(server);
    }

    public StandInServer server() {
        return server;
    }

    public void print(String line) {
        server.print(line);
    }

    public StandInWorld defaultWorld() {
        return world;
    }

    public Player player(UUID id) {
        return online.get(id);
    }

    public Player playerExact(String name) {
        for (StandInPlayer player : online.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public Collection<? extends Player> onlinePlayers() {
        return List.copyOf(online.values());
    }

    public Entity entity(UUID id) {
        return world.entity(id);
    }

    public World world(UUID id) {
        return world.getUID().equals(id) ? world : null;
    }

    /** Bukkit's custom chest inventory: one object per call, its holder as given. */
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(InventoryType.CHEST, size, holder, title);
    }

    /** MenuType.ANVIL.create(player, title): a new anvil view, not yet open. */
    public static AnvilView createAnvil(HumanEntity player, Component title) {
        return new StandInAnvilView((StandInPlayer) player, title);
    }

    /** The player known by this name (created offline on first use), with a UUID derived from the name. */
    public StandInPlayer known(String name, Function<String, StandInPlayer> create) {
        return known.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> create.apply(name));
    }

    public void setOnline(StandInPlayer player, boolean isOnline) {
        if (isOnline) {
            online.put(player.getUniqueId(), player);
        } else {
            online.remove(player.getUniqueId());
        }
    }

    /** Plain text of a component with its click actions, as the console shows messages. */
    public static String plain(Component component) {
        return StandInServer.messageText(component);
    }

    /** "MATERIAL x amount", then the display (or item) name in quotes and the lore lines after " | ". */
    public static String describe(ItemStack item) {
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            return "empty";
        }
        StringBuilder out = new StringBuilder(item.getType().name()).append(" x ").append(item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            Component name = meta.hasDisplayName() ? meta.displayName() : meta.hasItemName() ? meta.itemName() : null;
            if (name != null) {
                out.append(" \"").append(plain(name)).append('"');
            }
            List<Component> lore = meta.hasLore() ? meta.lore() : List.of();
            for (Component line : lore) {
                out.append(" | ").append(plain(line));
            }
        }
        return out.toString();
    }

    /** "x,y,z" with at most two decimals. */
    public static String format(Location location) {
        List<String> parts = new ArrayList<>();
        for (double value : new double[] {location.getX(), location.getY(), location.getZ()}) {
            parts.add(BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
        }
        return String.join(",", parts);
    }
}

// Part of the stand-in server (not Paper's code): the console verbs that act for players and on the world.
package dev.rentavan.standin.world;

import dev.rentavan.standin.StandInServer;
import dev.rentavan.standin.StandInWorlds;
import dev.rentavan.standin.providers.StandInProviders;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Registers console verbs that make a named player join, leave, click, drag, use or attack, firing
 * the Bukkit events a server would and, in most verbs, applying the outcome only when no listener
 * cancels; bad arguments print the usage.
 */
public final class PlayerVerbs {
    private static final int OUTSIDE = -999;
    private final StandInWorlds worlds;

    public PlayerVerbs(StandInWorlds worlds) {
        this.worlds = worlds;
    }

    public void register(StandInServer server) {
        verb(server, "join", "join <player>", 1, this::join);
        verb(server, "quit", "quit <player>", 1, args -> quit(online(args.get(0))));
        verb(server, "kick", "kick <player>", 1, this::kick);
        verb(server, "kill", "kill <player>", 1, this::kill);
        verb(server, "respawn", "respawn <player>", 1, this::respawn);
        verb(server, "op", "op <player> [true|false]", 1, this::op);
        verb(server, "perm", "perm <player> <node> <true|false>", 3, this::perm);
        verb(server, "gamemode", "gamemode <player> <survival|creative|adventure|spectator>", 2, this::gamemode);
        verb(server, "tp", "tp <player> <x> <y> <z>", 4, this::tp);
        verb(server, "give", "give <player> <material|provider item id> [amount]", 2, this::give);
        verb(server, "hold", "hold <player> <hotbar slot 0-8>", 2, this::hold);
        verb(server, "click", "click <player> <raw slot|outside> [left|right|shift_left|shift_right]",
                2, this::click);
        verb(server, "drag", "drag <player> <raw slot>...", 2, this::drag);
        verb(server, "swap", "swap <player>", 1, this::swap);
        verb(server, "rename", "rename <player> <text>", 1, this::rename);
        verb(server, "close", "close <player>", 1, this::close);
        verb(server, "show", "show <player>", 1, this::show);
        verb(server, "use", "use <player> block <x> <y> <z> | use <player> entity <uuid> | use <player> air", 2, this::use);
        verb(server, "attack", "attack <player> <uuid>", 2, this::attack);
        verb(server, "setblock", "setblock <x> <y> <z> <material>", 4, this::setblock);
        verb(server, "entities", "entities", 0, args -> entities());
    }

    private interface Body {
        void run(List<String> args);
    }

    /** Registers a verb; wrong arguments print "name: problem (usage: ...)". */
    private void verb(StandInServer server, String name, String usage, int minArgs, Body body) {
        server.registerVerb(name, usage, args -> {
            try {
                if (args.size() < minArgs) {
                    throw new IllegalArgumentException("missing arguments");
                }
                body.run(args);
            } catch (IllegalArgumentException problem) {
                print(name + ": " + problem.getMessage() + " (usage: " + usage + ")");
            }
        });
    }

    private void print(String line) {
        worlds.print(line);
    }

    private void call(Event event) {
        worlds.server().getPluginManager().callEvent(event);
    }

    private StandInPlayer known(String name) {
        return worlds.known(name, key -> new StandInPlayer(worlds.defaultWorld(), key,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + key).getBytes(StandardCharsets.UTF_8))));
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = known(name);
        if (!player.isOnline()) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException notANumber) {
            throw new IllegalArgumentException("not a whole number: " + text);
        }
    }

    private static double decimal(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException notANumber) {
            throw new IllegalArgumentException("not a number: " + text);
        }
    }

    private static boolean bool(String text) {
        if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
            throw new IllegalArgumentException("expected true or false: " + text);
        }
        return Boolean.parseBoolean(text);
    }

    private static <E extends Enum<E>> E constant(Class<E> type, String text) {
        try {
            return Enum.valueOf(type, text.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            throw new IllegalArgumentException("unknown " + type.getSimpleName() + ": " + text);
        }
    }

    private Entity entity(String text) {
        Entity entity;
        try {
            entity = worlds.entity(UUID.fromString(text));
        } catch (IllegalArgumentException notUuid) {
            throw new IllegalArgumentException("not a UUID: " + text);
        }
        if (entity == null) {
            throw new IllegalArgumentException("no entity " + text);
        }
        return entity;
    }

    // --- joining and leaving -------------------------------------------------------------------------------------

    private void join(List<String> args) {
        StandInPlayer player = known(args.get(0));
        if (player.isOnline()) {
            throw new IllegalArgumentException(player.getName() + " is already online");
        }
        // Only PlayerJoinEvent is fired; Paper fires AsyncPlayerPreLoginEvent and PlayerLoginEvent
        // first, so no listener can refuse the login here.
        player.connect();
        worlds.setOnline(player, true);
        print(player.getName() + " joined (" + player.getUniqueId() + ")");
        call(new PlayerJoinEvent(player));
    }

    /** As Paper: the open window closes first, then PlayerQuitEvent, then the player goes offline. */
    private void quit(StandInPlayer player) {
        print(player.getName() + " left");
        player.closeInventory();
        call(new PlayerQuitEvent(player));
        worlds.setOnline(player, false);
        player.disconnect();
    }

    private void kick(List<String> args) {
        StandInPlayer player = online(args.get(0));
        PlayerKickEvent event = new PlayerKickEvent(player);
        call(event);
        if (event.isCancelled()) {
            print("kick of " + player.getName() + " was cancelled");
            return;
        }
        print(player.getName() + " was kicked");
        quit(player);
    }

    /** PlayerDeathEvent (nothing dropped), then the open window closes as on Spigot. */
    private void kill(List<String> args) {
        StandInPlayer player = online(args.get(0));
        if (player.isDead()) {
            throw new IllegalArgumentException(player.getName() + " is already dead");
        }
        print(player.getName() + " died");
        player.setDead(true);
        call(new PlayerDeathEvent(player));
        player.closeInventory();
    }

    private void respawn(List<String> args) {
        StandInPlayer player = online(args.get(0));
        if (!player.isDead()) {
            throw new IllegalArgumentException(player.getName() + " is not dead");
        }
        player.setDead(false);
        // The player is moved before PlayerRespawnEvent fires, so unlike Bukkit, which teleports
        // to the event's respawn location afterwards, a listener cannot change where the player
        // appears.
        player.teleport(StandInPlayer.spawnPoint(worlds.defaultWorld()));
        print(player.getName() + " respawned at " + StandInWorlds.format(player.getLocation()));
        call(new PlayerRespawnEvent(player));
    }

    // --- player state --------------------------------------------------------------------------------------------

    private void op(List<String> args) {
        StandInPlayer player = known(args.get(0));
        boolean value = args.size() < 2 || bool(args.get(1));
        player.setOp(value);
        print(player.getName() + (value ? " is now an operator" : " is no longer an operator"));
    }

    private void perm(List<String> args) {
        StandInPlayer player = known(args.get(0));
        boolean value = bool(args.get(2));
        player.grant(args.get(1), value);
        print(player.getName() + ": " + args.get(1) + " = " + value);
    }

    private void gamemode(List<String> args) {
        StandInPlayer player = online(args.get(0));
        player.setGameMode(constant(GameMode.class, args.get(1)));
        print(player.getName() + " is now in " + player.getGameMode());
    }

    private void tp(List<String> args) {
        StandInPlayer player = online(args.get(0));
        Location location = player.getLocation();
        player.teleport(new Location(location.getWorld(), decimal(args.get(1)), decimal(args.get(2)),
                decimal(args.get(3)), location.getYaw(), location.getPitch()));
        print(player.getName() + " is at " + StandInWorlds.format(player.getLocation()));
    }

    private void give(List<String> args) {
        StandInPlayer player = online(args.get(0));
        String id = args.get(1);
        int amount = args.size() > 2 ? number(args.get(2)) : 1;
        if (amount < 1) {
            throw new IllegalArgumentException("amount must be at least 1");
        }
        Material material = Material.matchMaterial(id);
        ItemStack item;
        if (material != null && material.isItem() && !material.isAir()) {
            item = new ItemStack(material, amount);
        } else {
            item = StandInProviders.item(id).map(ItemStack::clone)
                    .orElseThrow(() -> new IllegalArgumentException("unknown item " + id));
            item.setAmount(amount);
        }
        ItemStack left = player.getInventory().add(item);
        print("gave " + player.getName() + " " + StandInWorlds.describe(item));
        if (left != null) {
            print(player.getName() + "'s inventory is full, left over: " + StandInWorlds.describe(left));
        }
    }

    private void hold(List<String> args) {
        StandInPlayer player = online(args.get(0));
        int slot = number(args.get(1));
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("hotbar slot must be 0-8");
        }
        StandInPlayerInventory inventory = player.getInventory();
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(player, inventory.getHeldItemSlot(), slot);
        call(event);
        if (event.isCancelled()) {
            print(player.getName() + ": hold cancelled, still holding slot " + inventory.getHeldItemSlot());
            return;
        }
        inventory.setHeldItemSlot(slot);
        print(player.getName() + " holds slot " + slot + ": " + StandInWorlds.describe(inventory.getItem(slot)));
    }

    private void swap(List<String> args) {
        StandInPlayer player = online(args.get(0));
        // This event carries no items, unlike Bukkit's, whose main and off hand items listeners
        // can read and replace; the two slots below are swapped as they stand.
        PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(player);
        call(event);
        if (event.isCancelled()) {
            print(player.getName() + ": swap cancelled");
            return;
        }
        StandInPlayerInventory inventory = player.getInventory();
        ItemStack main = inventory.getItem(inventory.getHeldItemSlot());
        inventory.setItem(inventory.getHeldItemSlot(), inventory.getItem(StandInPlayerInventory.OFF_HAND));
        inventory.setItem(StandInPlayerInventory.OFF_HAND, main);
        print(player.getName() + " swapped hands");
    }

    // --- windows ---------------------------------------------------------------------------------------------------

    private void click(List<String> args) {
        StandInPlayer player = online(args.get(0));
        int raw = args.get(1).equalsIgnoreCase("outside") ? OUTSIDE : number(args.get(1));
        ClickType click = args.size() > 2 ? constant(ClickType.class, args.get(2)) : ClickType.LEFT;
        StandInView view = player.getOpenInventory();
        if (raw != OUTSIDE && view.inventoryAt(raw) == null) {
            throw new IllegalArgumentException("no raw slot " + raw + " in a view of " + view.countSlots() + " slots");
        }
        InventoryAction action = Clicks.action(player, view, raw, click);
        InventoryClickEvent event = new InventoryClickEvent(view, raw, click, action);
        call(event);
        print("[click] " + player.getName() + " raw " + args.get(1) + " " + click + " " + action + ": "
                + (event.isCancelled() ? "cancelled" : "done"));
        if (!event.isCancelled() && player.getOpenInventory() == view) {
            Clicks.apply(player, view, raw, action);
        }
    }

    /** Spreads the cursor stack evenly over the raw slots (a left drag); the rest stays on the cursor. */
    private void drag(List<String> args) {
        StandInPlayer player = online(args.get(0));
        StandInView view = player.getOpenInventory();
        ItemStack cursor = player.cursor();
        if (cursor == null) {
            throw new IllegalArgumentException(player.getName() + " has nothing on the cursor");
        }
        Set<Integer> raws = new LinkedHashSet<>();
        for (String text : args.subList(1, args.size())) {
            int raw = number(text);
            if (view.inventoryAt(raw) == null) {
                throw new IllegalArgumentException("no raw slot " + raw);
            }
            raws.add(raw);
        }
        InventoryDragEvent event = new InventoryDragEvent(view, raws);
        call(event);
        print("[drag] " + player.getName() + " raw " + raws + ": " + (event.isCancelled() ? "cancelled" : "done"));
        if (event.isCancelled() || player.getOpenInventory() != view) {
            return;
        }
        int remaining = cursor.getAmount();
        int each = Math.max(1, remaining / raws.size());
        for (int raw : raws) {
            StandInInventory inventory = view.inventoryAt(raw);
            int slot = view.convertSlot(raw);
            ItemStack current = inventory.getItem(slot);
            if (StandInInventory.empty(current) || current.isSimilar(cursor)) {
                int has = StandInInventory.empty(current) ? 0 : current.getAmount();
                int added = Math.min(Math.min(each, remaining), cursor.getMaxStackSize() - has);
                if (added > 0) {
                    inventory.setItem(slot, StandInInventory.withAmount(cursor, has + added));
                    remaining -= added;
                }
            }
        }
        player.setItemOnCursor(StandInInventory.withAmount(cursor, remaining));
    }

    /** Sets the open anvil's rename text and fires PrepareAnvilEvent; its result goes into the result slot. */
    private void rename(List<String> args) {
        StandInPlayer player = online(args.get(0));
        if (!(player.getOpenInventory() instanceof StandInAnvilView view)) {
            throw new IllegalArgumentException(player.getName() + " has no anvil open");
        }
        String text = String.join(" ", args.subList(1, args.size()));
        view.setRenameText(text);
        ItemStack first = view.getTopInventory().getFirstItem();
        // The result is just the first item with the new name: unlike a real anvil, the second
        // slot, repairs and the level cost are ignored.
        ItemStack result = StandInInventory.copy(first);
        if (result != null) {
            ItemMeta meta = result.getItemMeta();
            meta.displayName(text.isEmpty() ? null : Component.text(text));
            result.setItemMeta(meta);
        }
        print("[rename] " + player.getName() + " typed \"" + text + "\"");
        PrepareAnvilEvent event = new PrepareAnvilEvent(view, result);
        call(event);
        if (player.getOpenInventory() == view) {
            view.getTopInventory().setResult(event.getResult());
        }
    }

    private void close(List<String> args) {
        StandInPlayer player = online(args.get(0));
        if (!player.hasOpenWindow()) {
            print(player.getName() + " has no window open");
            return;
        }
        print(player.getName() + " closed \"" + StandInWorlds.plain(player.getOpenInventory().title()) + "\"");
        player.closeInventory();
    }

    /** The open window's title and non-empty slots by raw slot, the cursor, and the player's inventory. */
    private void show(List<String> args) {
        StandInPlayer player = online(args.get(0));
        StandInView view = player.getOpenInventory();
        StandInInventory top = view.getTopInventory();
        print("view of " + player.getName() + ": \"" + StandInWorlds.plain(view.title()) + "\" (" + view.getType()
                + ", " + top.getSize() + " slots)");
        for (int slot = 0; slot < top.getSize(); slot++) {
            if (!StandInInventory.empty(top.getItem(slot))) {
                print("  " + slot + ": " + StandInWorlds.describe(top.getItem(slot)));
            }
        }
        if (view instanceof StandInAnvilView anvil) {
            print("rename text: " + (anvil.getRenameText() == null ? "none" : "\"" + anvil.getRenameText() + "\""));
        }
        print("cursor: " + StandInWorlds.describe(player.cursor()));
        StandInPlayerInventory inventory = player.getInventory();
        print("inventory of " + player.getName() + " (holding slot " + inventory.getHeldItemSlot() + "):");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (!StandInInventory.empty(item)) {
                int raw = view.rawSlot(slot);
                String where = slot == StandInPlayerInventory.OFF_HAND ? "off hand" : "slot " + slot;
                print("  " + (raw < 0 ? "" : raw + " ") + "(" + where + "): " + StandInWorlds.describe(item));
            }
        }
    }

    // --- the world -------------------------------------------------------------------------------------------------

    private void use(List<String> args) {
        StandInPlayer player = online(args.get(0));
        StandInPlayerInventory inventory = player.getInventory();
        ItemStack held = StandInInventory.empty(inventory.getItem(inventory.getHeldItemSlot()))
                ? null : inventory.getItem(inventory.getHeldItemSlot());
        switch (args.get(1).toLowerCase(Locale.ROOT)) {
            case "block" -> {
                if (args.size() < 5) {
                    throw new IllegalArgumentException("missing block position");
                }
                // The clicked face is always UP and the hand always the main hand, whatever the
                // player faces; a real server reports the face that was hit.
                call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, held,
                        worlds.defaultWorld().getBlockAt(number(args.get(2)), number(args.get(3)), number(args.get(4))),
                        BlockFace.UP, EquipmentSlot.HAND));
            }
            case "air" -> call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, held, null, null,
                    EquipmentSlot.HAND));
            case "entity" -> {
                if (args.size() < 3) {
                    throw new IllegalArgumentException("missing entity UUID");
                }
                Entity entity = entity(args.get(2));
                PlayerInteractAtEntityEvent at = new PlayerInteractAtEntityEvent(player, entity, EquipmentSlot.HAND);
                call(at);
                if (entity instanceof ArmorStand stand && !at.isCancelled()) {
                    call(new PlayerArmorStandManipulateEvent(player, stand, EquipmentSlot.HAND));
                }
                call(new PlayerInteractEntityEvent(player, entity, EquipmentSlot.HAND));
            }
            default -> throw new IllegalArgumentException("expected block, entity or air");
        }
    }

    private void attack(List<String> args) {
        StandInPlayer player = online(args.get(0));
        Entity entity = entity(args.get(1));
        // Only the event is fired: no damage is dealt and the entity is not knocked back, even
        // when no listener cancels.
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(player, entity, 1.0);
        call(event);
        print("[attack] " + player.getName() + " hit " + entity.getType() + " " + entity.getUniqueId() + ": "
                + (event.isCancelled() ? "cancelled" : "not cancelled"));
    }

    private void setblock(List<String> args) {
        Material material = Material.matchMaterial(args.get(3));
        if (material == null) {
            throw new IllegalArgumentException("unknown material " + args.get(3));
        }
        int x = number(args.get(0));
        int y = number(args.get(1));
        int z = number(args.get(2));
        worlds.defaultWorld().getBlockAt(x, y, z).setType(material);
        print("block " + x + "," + y + "," + z + " is now " + material);
    }

    private void entities() {
        List<StandInEntity> all = new ArrayList<>(worlds.defaultWorld().entities());
        print(all.size() + " entities:");
        for (StandInEntity entity : all) {
            print("  " + entity.getUniqueId() + " " + entity.getType() + " at " + StandInWorlds.format(entity.position())
                    + (entity instanceof StandInPlayer player ? " " + player.getName() : ""));
        }
    }
}

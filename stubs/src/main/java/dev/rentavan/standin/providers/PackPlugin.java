// Stand-in server code (not any provider's code): the common part of the ItemsAdder, Nexo, Oraxen and CraftEngine
// stand-in plug-ins: the item registry read from items.yml, and the custom blocks and entities placed in the world.
//
// items.yml (in the plug-in's data folder) is a YAML list, one map per item:
//   - id: workshop:oven        # ItemsAdder / CraftEngine: namespace:id; Nexo / Oraxen: their flat id (e.g. workshop__oven)
//     material: PAPER          # the vanilla material of the item
//     kind: block              # item (default) | block | furniture | entity (entity: ItemsAdder only)
//     block: NOTE_BLOCK        # kind block: the material the placed block shows (default: material)
// A missing file means no items. The file is read on enable (the place and give verbs can use its items at once); the
// items are loaded for the provider's API and its clicks (then the loaded event fires) loadDelayTicks() later, and
// dropped on disable.
package dev.rentavan.standin.providers;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public abstract class PackPlugin extends JavaPlugin {
    public enum Kind { ITEM, BLOCK, FURNITURE, ENTITY }

    public record Entry(String id, Material material, Kind kind, Material block) {
    }

    record Pos(UUID world, int x, int y, int z) {
        static Pos of(Block block) {
            return new Pos(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
        }
    }

    private final Map<String, Entry> items = new LinkedHashMap<>();
    /**
     * Placed blocks and entities are known only from these two maps, so a restart forgets them.
     * The real pack plug-ins keep their placed blocks and furniture across restarts.
     */
    private final Map<Pos, String> blocks = new HashMap<>();
    private final Map<UUID, String> entities = new HashMap<>();
    private PackListener listener;
    private boolean loaded;

    /** The event the real plug-in fires once its items are loaded. */
    protected abstract Event loadedEvent();

    /** Fires the provider's block interact event; true when a listener cancelled it. */
    protected abstract boolean interactBlock(Player player, Block block, Entry entry, Action action, EquipmentSlot hand);

    /** Fires the provider's furniture interact event; true when cancelled. */
    protected abstract boolean interactFurniture(Player player, Entity entity, Entry entry, EquipmentSlot hand);

    /** Fires the provider's block break event; true when cancelled. */
    protected abstract boolean breakBlock(Player player, Block block, Entry entry);

    /** Fires the provider's furniture (or entity) break event; true when cancelled. */
    protected abstract boolean breakEntity(Player player, Entity entity, Entry entry);

    /** Ticks after enable until the items are loaded and the loaded event fires; 0: during enable. */
    protected long loadDelayTicks() {
        return 0;
    }

    /** The Bukkit entity type a placed furniture or entity of this kind is made of (null: kind not supported). */
    protected Class<? extends Entity> entityType(Kind kind) {
        return kind == Kind.FURNITURE ? ItemDisplay.class : null;
    }

    @Override
    public void onEnable() {
        Path file = getDataFolder().toPath().resolve("items.yml");
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                Object root = new Yaml().load(reader);
                if (root instanceof List<?> list) {
                    list.forEach(this::read);
                } else if (root != null) {
                    getLogger().warning("items.yml must be a list of items");
                }
            } catch (Exception exception) {
                getLogger().warning("Could not read items.yml: " + exception.getMessage());
            }
        }
        listener = new PackListener(this);
        getServer().getPluginManager().registerEvents(listener, this);
        if (loadDelayTicks() > 0) {
            getServer().getGlobalRegionScheduler().runDelayed(this, task -> load(), loadDelayTicks());
        } else {
            load();
        }
    }

    private void load() {
        loaded = true;
        getLogger().info("Loaded " + items.size() + " item(s).");
        getServer().getPluginManager().callEvent(loadedEvent());
    }

    @Override
    public void onDisable() {
        loaded = false;
        items.clear();
        if (listener != null) {
            HandlerList.unregisterAll(listener);
            listener = null;
        }
    }

    private void read(Object element) {
        if (!(element instanceof Map<?, ?> map) || map.get("id") == null || map.get("material") == null) {
            getLogger().warning("Skipped an items.yml entry without id or material: " + element);
            return;
        }
        String id = String.valueOf(map.get("id"));
        Material material = Material.matchMaterial(String.valueOf(map.get("material")));
        Material block = map.containsKey("block") ? Material.matchMaterial(String.valueOf(map.get("block"))) : material;
        String kindName = String.valueOf(map.containsKey("kind") ? map.get("kind") : "item");
        Kind kind = Arrays.stream(Kind.values()).filter(k -> k.name().equalsIgnoreCase(kindName)).findFirst().orElse(null);
        boolean spawned = kind == Kind.FURNITURE || kind == Kind.ENTITY;
        if (material == null || block == null || kind == null || (spawned && entityType(kind) == null)) {
            getLogger().warning("Skipped items.yml entry '" + id + "': bad material, block or kind");
            return;
        }
        items.put(id, new Entry(id, material, kind, block));
    }

    public boolean loaded() {
        return loaded;
    }

    /** The registered item, or null (also while not loaded). */
    public Entry entry(String id) {
        return loaded ? registered(id) : null;
    }

    /** The item of items.yml, loaded or not (for the verbs), or null. */
    Entry registered(String id) {
        return id == null ? null : items.get(id);
    }

    private NamespacedKey idKey() {
        return new NamespacedKey(this, "id");
    }

    /** A new stack of the item, tagged with its id in the persistent data; null when unknown. */
    public ItemStack create(String id) {
        Entry entry = registered(id);
        if (entry == null) {
            return null;
        }
        ItemStack stack = new ItemStack(entry.material());
        ItemMeta meta = stack.getItemMeta();
        meta.getPersistentDataContainer().set(idKey(), PersistentDataType.STRING, id);
        stack.setItemMeta(meta);
        return stack;
    }

    /** The id of one of this provider's items, recognised by its tag; null for anything else. */
    public String idOf(ItemStack stack) {
        ItemMeta meta = stack == null ? null : stack.getItemMeta();
        String id = meta == null ? null : meta.getPersistentDataContainer().get(idKey(), PersistentDataType.STRING);
        return entry(id) == null ? null : id;
    }

    /** The id of the custom block placed there (and not replaced since), or null. */
    public String blockAt(Block block) {
        String id = blocks.get(Pos.of(block));
        Entry entry = entry(id);
        return entry != null && block.getType() == entry.block() ? id : null;
    }

    /** The id of the furniture or custom entity this entity is, or null. */
    public String entityId(Entity entity) {
        return entity == null || !entity.isValid() ? null : entities.get(entity.getUniqueId());
    }

    /** A placed furniture entity standing in that block, or null. */
    public Entity furnitureIn(Block block) {
        for (Map.Entry<UUID, String> placed : entities.entrySet()) {
            Entity entity = Bukkit.getEntity(placed.getKey());
            Entry entry = entry(placed.getValue());
            if (entity != null && entity.isValid() && entry != null && entry.kind() == Kind.FURNITURE
                    && Pos.of(block).equals(Pos.of(entity.getLocation().getBlock()))) {
                return entity;
            }
        }
        return null;
    }

    /** place verb: a custom block, or a furniture/entity (returned) of this provider. */
    Object place(String id, Location location) {
        Entry entry = registered(id);
        if (entry == null) {
            throw new IllegalArgumentException(getName() + " has no item '" + id + "'" + (loaded ? "" : " (not enabled)"));
        }
        if (entry.kind() == Kind.BLOCK) {
            Block block = location.getBlock();
            block.setType(entry.block());
            blocks.put(Pos.of(block), id);
            return block;
        }
        if (entry.kind() == Kind.ITEM) {
            throw new IllegalArgumentException("'" + id + "' is an item, not a block, furniture or entity");
        }
        location.add(0.5, 0, 0.5);
        Entity entity = location.getWorld().spawn(location, entityType(entry.kind()), spawned -> { });
        entities.put(entity.getUniqueId(), id);
        return entity;
    }

    /** Right-click on a placed block (from PlayerInteractEvent); true when the provider's event was cancelled. */
    boolean onUse(Player player, Block block, Action action, EquipmentSlot hand) {
        Entry entry = loaded ? entry(blockAt(block)) : null;
        return entry != null && interactBlock(player, block, entry, action, hand);
    }

    /** Right-click on a placed furniture (from PlayerInteractEntityEvent); true when cancelled. */
    boolean onUse(Player player, Entity entity, EquipmentSlot hand) {
        Entry entry = loaded ? entry(entityId(entity)) : null;
        return entry != null && entry.kind() == Kind.FURNITURE && interactFurniture(player, entity, entry, hand);
    }

    /** break verb on a block: null when not this provider's, else whether it was broken. */
    Boolean breakAt(Player player, Block block) {
        Entry entry = loaded ? entry(blockAt(block)) : null;
        if (entry == null) {
            return null;
        }
        if (breakBlock(player, block, entry)) {
            return false;
        }
        blocks.remove(Pos.of(block));
        block.setType(Material.AIR);
        return true;
    }

    /** break verb on an entity: null when not this provider's, else whether it was broken. */
    Boolean breakEntity(Player player, Entity entity) {
        Entry entry = loaded ? entry(entityId(entity)) : null;
        if (entry == null) {
            return null;
        }
        if (breakEntity(player, entity, entry)) {
            return false;
        }
        entities.remove(entity.getUniqueId());
        entity.remove();
        return true;
    }

    /** Calls the event and answers whether a listener cancelled it. */
    protected final boolean cancelled(Event event) {
        getServer().getPluginManager().callEvent(event);
        return event instanceof Cancellable cancellable && cancellable.isCancelled();
    }
}

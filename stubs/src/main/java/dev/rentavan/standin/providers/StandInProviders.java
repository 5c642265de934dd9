// Stand-in server code (not any provider's code): installs the provider stand-in plug-ins and their console verbs.
//   place <provider> <id> <x> <y> <z>   provider: itemsadder|nexo|oraxen|craftengine (an items.yml block, furniture or
//                                       entity) or modelengine|bettermodel (an armor stand carrying the model)
//     -> "placed <Plugin> block <id> at <x> <y> <z>" or "placed <Plugin> <kind> <id> as entity <uuid>"
//   break <player> <x> <y> <z>          fires the provider's break event, then removes the custom block
//   break <player> entity <uuid>        the same for a furniture / custom entity; a model's entity loses its models
//     -> "broke <Plugin> <id> ..." or "<Plugin> break of <id> was cancelled" or "nothing to break ..."
package dev.rentavan.standin.providers;

import dev.rentavan.standin.StandInServer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class StandInProviders {
    private static final String VERSION = "stand-in";
    /**
     * Keyed by the lower-case provider word of the verbs and item ids; insertion order
     * (itemsadder, nexo, oraxen, craftengine) is the order in which the break verb asks the
     * providers.
     */
    private static Map<String, PackPlugin> packs = Map.of();
    private static ModelEngineStandIn modelEngine;
    private static BetterModelStandIn betterModel;

    private StandInProviders() {
    }

    public static void install(StandInServer server) {
        Map<String, PackPlugin> created = new LinkedHashMap<>();
        created.put("itemsadder", new ItemsAdderStandIn());
        created.put("nexo", new NexoStandIn());
        created.put("oraxen", new OraxenStandIn());
        created.put("craftengine", new CraftEngineStandIn());
        packs = created;
        modelEngine = new ModelEngineStandIn();
        betterModel = new BetterModelStandIn();
        server.registerBuiltinPlugin(created.get("itemsadder"), "ItemsAdder", VERSION);
        server.registerBuiltinPlugin(created.get("nexo"), "Nexo", VERSION);
        server.registerBuiltinPlugin(created.get("oraxen"), "Oraxen", VERSION);
        server.registerBuiltinPlugin(created.get("craftengine"), "CraftEngine", VERSION);
        server.registerBuiltinPlugin(modelEngine, "ModelEngine", VERSION);
        server.registerBuiltinPlugin(betterModel, "BetterModel", VERSION);
        server.registerVerb("place", "place <provider> <id> <x> <y> <z>", args -> place(server, args));
        server.registerVerb("break", "break <player> <x> <y> <z> | break <player> entity <uuid>", args -> breakVerb(server, args));
    }

    /** A custom item for ids like itemsadder:ns:id, nexo:id, oraxen:id, craftengine:ns:id; empty when unknown. */
    public static Optional<ItemStack> item(String id) {
        int colon = id.indexOf(':');
        PackPlugin pack = colon < 0 ? null : packs.get(id.substring(0, colon).toLowerCase(Locale.ROOT));
        return pack == null ? Optional.empty() : Optional.ofNullable(pack.create(id.substring(colon + 1)));
    }

    private static void place(StandInServer server, List<String> args) {
        // Exactly five arguments; anything else only prints the usage.
        if (args.size() != 5) {
            server.print("usage: place <provider> <id> <x> <y> <z>");
            return;
        }
        String provider = args.get(0).toLowerCase(Locale.ROOT);
        String id = args.get(1);
        World world = server.worlds().defaultWorld();
        Location at = new Location(world, Integer.parseInt(args.get(2)), Integer.parseInt(args.get(3)), Integer.parseInt(args.get(4)));
        try {
            Object placed = switch (provider) {
                case "modelengine" -> modelEngine.place(id, at);
                case "bettermodel" -> betterModel.place(id, at);
                default -> {
                    PackPlugin pack = packs.get(provider);
                    if (pack == null) {
                        throw new IllegalArgumentException("unknown provider '" + args.get(0) + "'");
                    }
                    yield pack.place(id, at);
                }
            };
            String name = plugin(provider).getName();
            // An Entity result prints its kind and UUID; anything else prints the coordinates as
            // typed, e.g. "place itemsadder workshop:oven 1 64 2" for a block prints "placed
            // <name> block workshop:oven at 1 64 2".
            server.print(placed instanceof Entity entity
                    ? "placed " + name + " " + kind(provider, id) + " " + id + " as entity " + entity.getUniqueId()
                    : "placed " + name + " block " + id + " at " + args.get(2) + " " + args.get(3) + " " + args.get(4));
        } catch (IllegalArgumentException exception) {
            server.print("cannot place: " + exception.getMessage());
        }
    }

    private static String kind(String provider, String id) {
        PackPlugin pack = packs.get(provider);
        return pack == null ? "model" : pack.registered(id).kind().name().toLowerCase(Locale.ROOT);
    }

    /**
     * The same provider word mapped to its plug-in, used only for the name in the placed message.
     */
    private static org.bukkit.plugin.Plugin plugin(String provider) {
        return switch (provider) {
            case "modelengine" -> modelEngine;
            case "bettermodel" -> betterModel;
            default -> packs.get(provider);
        };
    }

    private static void breakVerb(StandInServer server, List<String> args) {
        // The first argument names the player; without one, nothing is broken.
        Player player = args.isEmpty() ? null : server.worlds().playerExact(args.get(0));
        // The entity form has exactly three arguments with the literal word entity; the block form
        // needs four.
        boolean entityForm = args.size() == 3 && args.get(1).equals("entity");
        if (player == null || !(entityForm || args.size() == 4)) {
            // A named but unknown player gets "no player <name>"; no arguments or a wrong count
            // gets the usage.
            server.print(player == null && !args.isEmpty() ? "no player " + args.get(0)
                    : "usage: break <player> <x> <y> <z> | break <player> entity <uuid>");
            return;
        }
        if (entityForm) {
            Entity entity = server.worlds().entity(UUID.fromString(args.get(2)));
            if (entity != null) {
                for (PackPlugin pack : packs.values()) {
                    String id = pack.entityId(entity);
                    // null means the entity is not this provider's (or its items are not loaded),
                    // so the next provider is asked; false means a listener cancelled the break
                    // event.
                    Boolean broken = id == null ? null : pack.breakEntity(player, entity);
                    if (broken != null) {
                        report(server, pack, id, broken, "entity " + entity.getUniqueId());
                        return;
                    }
                }
                // The || stops early, so BetterModel is asked only when ModelEngine destroyed
                // nothing.
                if (modelEngine.destroy(entity) || betterModel.destroy(entity)) {
                    server.print("broke the models of entity " + entity.getUniqueId());
                    return;
                }
            }
            // Reached when the UUID names no entity or no provider claims it.
            server.print("nothing to break: entity " + args.get(2));
            return;
        }
        // The block form always looks in the default world.
        Block block = server.worlds().defaultWorld().getBlockAt(
                Integer.parseInt(args.get(1)), Integer.parseInt(args.get(2)), Integer.parseInt(args.get(3)));
        String where = "at " + args.get(1) + " " + args.get(2) + " " + args.get(3);
        // blockAt answers only when the block still shows its registered material, so a replaced
        // block is skipped by every provider.
        for (PackPlugin pack : packs.values()) {
            String id = pack.blockAt(block);
            Boolean broken = id == null ? null : pack.breakAt(player, block);
            if (broken != null) {
                report(server, pack, id, broken, where);
                return;
            }
        }
        server.print("nothing to break " + where);
    }

    /**
     * With broken true it prints e.g. "broke <name> workshop:oven at 1 64 2", otherwise "<name>
     * break of workshop:oven at 1 64 2 was cancelled".
     */
    private static void report(StandInServer server, PackPlugin pack, String id, boolean broken, String where) {
        server.print(broken ? "broke " + pack.getName() + " " + id + " " + where
                : pack.getName() + " break of " + id + " " + where + " was cancelled");
    }
}

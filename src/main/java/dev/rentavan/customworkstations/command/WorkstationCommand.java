/*
 * Implements the /workstation command and its tab completion, with a split between open and help
 * for everyone and give, items, identify and reload for holders of the admin or all-permission
 * node. Machine lookups go to the workstation service. Item creation and provider identification
 * go to their own services. Imported-library changes run through change(), which applies them on
 * the async scheduler, refreshes dependants on success and replies through reply() on the sender's
 * own scheduler. Category deletion takes two steps: requestDeletion stores a PendingDeletion per
 * sender with a self-cancelling timer, and a later "category confirm" or "category cancel"
 * consumes it.
 */
package dev.rentavan.customworkstations.command;

import dev.rentavan.customworkstations.config.IngredientDefinition;
import dev.rentavan.customworkstations.config.ItemReference;
import dev.rentavan.customworkstations.config.MachineDefinition;
import dev.rentavan.customworkstations.config.OutputDefinition;
import dev.rentavan.customworkstations.config.ProviderId;
import dev.rentavan.customworkstations.item.ImportedItemStore;
import dev.rentavan.customworkstations.machine.MachineItemService;
import dev.rentavan.customworkstations.machine.WorkstationService;
import dev.rentavan.customworkstations.menu.StorageTransfer;
import dev.rentavan.customworkstations.message.MessageService;
import dev.rentavan.customworkstations.permission.PermissionNodes;
import dev.rentavan.customworkstations.platform.PlatformScheduler;
import dev.rentavan.customworkstations.provider.ProviderItemException;
import dev.rentavan.customworkstations.provider.ProviderRegistry;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The {@code /workstation} command: help, open, give, the imported item library, identify and reload.
 */
public final class WorkstationCommand implements CommandExecutor, TabCompleter {
    /** How long a category deletion waits for its confirmation: 30 seconds. */
    private static final long CONFIRMATION_TICKS = 600L;
    /**
     * Upper bound for the give amount; "give Steve forge 65" or a non-numeric amount falls back to
     * the usage message, so only 1 to 64 go through.
     */
    private static final int MAX_GIVE_AMOUNT = 64;

    private final WorkstationService workstations;
    private final ProviderRegistry providers;
    private final MachineItemService machineItems;
    private final ImportedItemStore importedItems;
    private final MessageService messages;
    private final PlatformScheduler scheduler;
    /**
     * Run from the async task right after a library change returns DONE, before the sender is
     * told.
     */
    private final Runnable importedRefresh;
    /**
     * Returns true on success; it is only called from a task queued on the global scheduler.
     */
    private final BooleanSupplier reload;
    private final Logger logger;
    /**
     * At most one pending category deletion per sender key; it is concurrent because command
     * handling and the expiry timer tasks both touch it.
     */
    private final Map<String, PendingDeletion> pendingDeletions = new ConcurrentHashMap<>();

    public WorkstationCommand(WorkstationService workstations,
                              ProviderRegistry providers,
                              MachineItemService machineItems,
                              ImportedItemStore importedItems,
                              MessageService messages,
                              PlatformScheduler scheduler,
                              Runnable importedRefresh,
                              BooleanSupplier reload,
                              Logger logger) {
        this.workstations = Objects.requireNonNull(workstations, "workstations");
        this.providers = Objects.requireNonNull(providers, "providers");
        this.machineItems = Objects.requireNonNull(machineItems, "machineItems");
        this.importedItems = Objects.requireNonNull(importedItems, "importedItems");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.importedRefresh = Objects.requireNonNull(importedRefresh, "importedRefresh");
        this.reload = Objects.requireNonNull(reload, "reload");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments, or any unknown word, falls through to the help message.
        String subcommand = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            case "open" -> open(sender, args);
            case "give" -> {
                if (admin(sender)) {
                    give(sender, args);
                }
            }
            case "items" -> {
                if (admin(sender)) {
                    items(sender, args);
                }
            }
            case "identify" -> {
                if (admin(sender)) {
                    identify(sender);
                }
            }
            case "reload" -> {
                if (admin(sender)) {
                    reload(sender);
                }
            }
            default -> messages.send(sender, "help");
        }
        // Always returns true, so the server never prints the command's usage line itself; each
        // branch sends its own messages.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            return List.of();
        }
        // Uses the silent check here, so tab completion never sends a no-permission message.
        boolean admin = hasAdmin(sender);
        List<String> options;
        if (args.length == 1) {
            options = admin ? List.of("help", "open", "give", "items", "identify", "reload") : List.of("help", "open");
        } else if (admin || args.length == 2 && args[0].equalsIgnoreCase("open")) {
            options = arguments(args);
        } else {
            options = List.of();
        }
        // Only the last word is matched, case-insensitively; e.g. an admin typing "give St" gets
        // the online player names starting with "st".
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }

    private List<String> arguments(String[] args) {
        int index = args.length - 1;
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            // Position 1 is the machine id, sorted; position 2 is an online player name.
            case "open" -> index == 1 ? machineIds(machine -> true) : index == 2 ? players() : List.of();
            case "give" -> index == 1 ? players() : index == 2 ? machineIds(machineItems::isGiveable) : List.of();
            case "items" -> itemArguments(args, index);
            default -> List.of();
        };
    }

    private List<String> itemArguments(String[] args, int index) {
        if (index == 1) {
            return List.of("category", "import", "update", "delete");
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        if (action.equals("category")) {
            return index == 2 ? List.of("create", "delete")
                    : index == 3 && args[2].equalsIgnoreCase("delete") ? importedItems.categories() : List.of();
        }
        if (!List.of("import", "update", "delete").contains(action)) {
            return List.of();
        }
        // For import, the item name at position 3 is new, so only update and delete complete
        // existing item names of the category typed at position 2.
        return index == 2 ? importedItems.categories()
                : index == 3 && !action.equals("import") ? importedItems.items(args[2]) : List.of();
    }

    private void open(CommandSender sender, String[] args) {
        boolean console = !(sender instanceof Player);
        // A player may give 2 or 3 arguments, but console must name a target, so "open forge" from
        // console gets the console usage message.
        if (args.length < 2 || args.length > 3 || args.length == 2 && console) {
            messages.send(sender, console ? "usage-open-console" : "usage-open-player");
            return;
        }
        Player target = args.length == 2 ? (Player) sender : Bukkit.getPlayerExact(args[2]);
        // This runs before the null check, so a sender without admin rights gets no-permission
        // even when the named player is offline.
        if (target != sender && !admin(sender)) {
            return;
        }
        if (target == null) {
            messages.send(sender, "player-not-found", MessageService.value("player", args[2]));
            return;
        }
        if (workstations.machine(args[1]).isEmpty()) {
            messages.send(sender, "unknown-machine", MessageService.value("machine", args[1]));
            return;
        }
        workstations.openFor(target, args[1]);
        if (target != sender) {
            messages.send(sender, "machine-open-requested",
                    MessageService.value("machine", args[1]), MessageService.value("player", target.getName()));
        }
    }

    private void give(CommandSender sender, String[] args) {
        if (args.length < 3 || args.length > 4) {
            messages.send(sender, "usage-give");
            return;
        }
        int amount;
        try {
            // A parse failure is mapped to 0 so that it fails the same range check below as 0 or
            // 65 would.
            amount = args.length == 4 ? Integer.parseInt(args[3]) : 1;
        } catch (NumberFormatException exception) {
            amount = 0;
        }
        if (amount < 1 || amount > MAX_GIVE_AMOUNT) {
            messages.send(sender, "usage-give");
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            messages.send(sender, "player-not-found", MessageService.value("player", args[1]));
            return;
        }
        MachineDefinition machine = workstations.machine(args[2]).orElse(null);
        if (machine == null) {
            messages.send(sender, "unknown-machine", MessageService.value("machine", args[2]));
            return;
        }
        if (!machineItems.isGiveable(machine)) {
            messages.send(sender, "machine-not-giveable", MessageService.value("machine", machine.id()));
            return;
        }
        final int count = amount;
        // Delivery is queued on the scheduler for the target player, because it reads and rewrites
        // that player's inventory; the effectively final copy lets the lambda capture the amount.
        scheduler.player(target, () -> deliver(sender, target, machine, count));
    }

    private void deliver(CommandSender sender, Player target, MachineDefinition machine, int amount) {
        TagResolver machineValue = MessageService.value("machine", machine.id());
        ItemStack item;
        try {
            // Both an empty result and a provider exception end in the same give-failed message;
            // only the exception is logged.
            item = machineItems.create(machine).orElse(null);
        } catch (ProviderItemException exception) {
            logger.log(Level.WARNING, "Could not create the item of workstation '" + machine.id() + "'.", exception);
            item = null;
        }
        if (item == null) {
            messages.send(sender, "machine-give-failed", machineValue);
            return;
        }
        TagResolver playerValue = MessageService.value("player", target.getName());
        // The transfer is worked out on a copy of the storage contents and kept only if it places
        // the full amount. With 64 requested and room for just 40, the candidate is filtered out
        // and nothing is given at all.
        var transfer = StorageTransfer.into(target.getInventory().getStorageContents(), item, amount)
                .filter(candidate -> candidate.movedAmount() == amount);
        if (transfer.isEmpty()) {
            messages.send(sender, "target-inventory-full", playerValue);
            return;
        }
        // The inventory is only written here, after a complete transfer, so a full inventory is
        // never partly filled.
        target.getInventory().setStorageContents(transfer.orElseThrow().contents());
        TagResolver amountValue = MessageService.value("amount", Integer.toString(amount));
        messages.send(sender, "machine-given", machineValue, playerValue, amountValue);
        messages.send(target, "machine-received", machineValue, amountValue);
    }

    private void identify(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return;
        }
        // Reports the provider config id and item id of the item in the main hand, or the unknown
        // message if no provider claims it.
        providers.identify(player.getInventory().getItemInMainHand()).ifPresentOrElse(
                item -> messages.send(sender, "item-identified",
                        MessageService.value("provider", item.provider().configId()),
                        MessageService.value("id", item.itemId())),
                () -> messages.send(sender, "item-unknown"));
    }

    private void reload(CommandSender sender) {
        // The reload runs on the global scheduler; a player's answer is then passed back to that
        // player's scheduler, while console is answered directly from the global task.
        scheduler.global(() -> {
            String result = reload.getAsBoolean() ? "reload-success" : "reload-failed";
            if (sender instanceof Player player) {
                scheduler.player(player, () -> messages.send(player, result));
            } else {
                messages.send(sender, result);
            }
        });
    }

    private void items(CommandSender sender, String[] args) {
        if (args.length == 1) {
            messages.send(sender, "help-items");
            return;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "category" -> category(sender, args);
            case "import" -> putItem(sender, args, false);
            case "update" -> putItem(sender, args, true);
            case "delete" -> deleteItem(sender, args);
            default -> messages.send(sender, "usage-items");
        }
    }

    private void category(CommandSender sender, String[] args) {
        // A bare "items category" lists every category with its item count, or the none message
        // when there are none.
        if (args.length == 2) {
            List<String> categories = importedItems.categories();
            if (categories.isEmpty()) {
                messages.send(sender, "item-category-none");
            }
            for (String category : categories) {
                messages.send(sender, "item-category-entry", MessageService.value("category", category),
                        MessageService.value("count", Integer.toString(importedItems.items(category).size())));
            }
            return;
        }
        String action = args[2].toLowerCase(Locale.ROOT);
        switch (action) {
            case "create", "delete" -> {
                if (args.length != 4) {
                    messages.send(sender, action.equals("create")
                            ? "usage-items-category-create" : "usage-items-category-delete");
                } else if (!ImportedItemStore.validCategory(args[3])) {
                    messages.send(sender, "item-library-invalid-name", values(args[3], ""));
                } else if (action.equals("create")) {
                    change(sender, args[3], null, () -> importedItems.createCategory(args[3]),
                            "item-category-created", false);
                } else {
                    requestDeletion(sender, args[3]);
                }
            }
            case "confirm", "cancel" -> {
                // Removing the entry consumes the request, so a second confirm finds nothing and
                // reports that it expired.
                PendingDeletion pending = pendingDeletions.remove(senderKey(sender));
                if (pending == null) {
                    messages.send(sender, "item-category-delete-expired");
                    return;
                }
                // Stops the timer of the consumed request so it does not fire later against the
                // map.
                pending.expiry.cancel();
                if (action.equals("cancel")) {
                    messages.send(sender, "item-category-delete-cancelled", values(pending.category, ""));
                } else {
                    // Deletion warns about the machines using the category, since their references
                    // stop resolving.
                    change(sender, pending.category, null, () -> importedItems.deleteCategory(pending.category),
                            "item-category-deleted", true);
                }
            }
            default -> messages.send(sender, "usage-items-category");
        }
    }

    private void requestDeletion(CommandSender sender, String category) {
        // Only categories in the current snapshot can be marked; an unknown name is refused before
        // a timer is started.
        if (!importedItems.categories().contains(category)) {
            messages.send(sender, "item-category-unknown", values(category, ""));
            return;
        }
        String key = senderKey(sender);
        PendingDeletion pending = new PendingDeletion(category);
        // The repeating task cancels itself on its first run, so it acts as a one-shot expiry
        // after CONFIRMATION_TICKS. The two-argument remove only drops the entry if it is still
        // this request, so an older timer cannot remove a newer request for the same sender.
        pending.expiry = scheduler.globalRepeating(() -> {
            pendingDeletions.remove(key, pending);
            pending.expiry.cancel();
        }, CONFIRMATION_TICKS, CONFIRMATION_TICKS);
        // A repeated request by the same sender replaces the earlier one and cancels its timer.
        PendingDeletion previous = pendingDeletions.put(key, pending);
        if (previous != null) {
            previous.expiry.cancel();
        }
        TagResolver[] values = {
                MessageService.value("category", category),
                MessageService.value("count", Integer.toString(importedItems.items(category).size()))
        };
        // The warning and the yes and no components are joined into one chat line, each resolved
        // with the same category and count values.
        sender.sendMessage(messages.component("item-category-delete-warning", values)
                .append(Component.space()).append(messages.format("item-category-delete-yes", values))
                .append(Component.space()).append(messages.format("item-category-delete-no", values)));
    }

    private void putItem(CommandSender sender, String[] args, boolean update) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return;
        }
        if (args.length != 4) {
            messages.send(sender, update ? "usage-items-update" : "usage-items-import");
            return;
        }
        String category = args[2];
        String item = args[3];
        if (!validNames(sender, category, item)) {
            return;
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null || held.getType().isAir()) {
            messages.send(sender, "item-import-empty-hand");
            return;
        }
        // The held stack is cloned now, on the sender's thread, so the async task stores the item
        // as it was when the command ran.
        ItemStack copy = held.clone();
        // Updates warn about dependent machines; new imports do not, since nothing can reference a
        // name that did not exist.
        change(sender, category, item, update
                ? () -> importedItems.updateItem(category, item, copy)
                : () -> importedItems.importItem(category, item, copy), update ? "item-updated" : "item-registered",
                update);
    }

    private void deleteItem(CommandSender sender, String[] args) {
        if (args.length != 4) {
            messages.send(sender, "usage-items-delete");
            return;
        }
        if (validNames(sender, args[2], args[3])) {
            change(sender, args[2], args[3], () -> importedItems.deleteItem(args[2], args[3]), "item-deleted", true);
        }
    }

    private boolean validNames(CommandSender sender, String category, String item) {
        if (ImportedItemStore.validCategory(category) && ImportedItemStore.validItem(item)) {
            return true;
        }
        messages.send(sender, "item-library-invalid-name", values(category, item));
        return false;
    }

    /**
     * Runs a library change off the main thread and reports it on the sender's thread, warning about the machines
     * that use the changed items when {@code warnMachines}.
     */
    private void change(CommandSender sender, String category, String item, LibraryChange change, String doneKey,
                        boolean warnMachines) {
        // Placeholders are built before the async hop; item is null for category-level changes and
        // becomes an empty string.
        TagResolver[] values = values(category, item == null ? "" : item);
        scheduler.async(() -> {
            ImportedItemStore.Change result = null;
            String failure = null;
            try {
                // IOException is logged with its stack trace, while IllegalArgumentException (the
                // store's validation of names and plain stacks) is only reported to the sender;
                // either way result stays null and the failure message is sent.
                result = change.apply();
            } catch (IOException exception) {
                logger.log(Level.WARNING, "Could not change the imported item library.", exception);
                failure = exception.getMessage();
            } catch (IllegalArgumentException exception) {
                failure = exception.getMessage();
            }
            // The refresh runs only when the library actually changed, not for refusals such as
            // ITEM_EXISTS.
            if (result == ImportedItemStore.Change.DONE) {
                importedRefresh.run();
            }
            // Effectively final copies for the reply lambda.
            ImportedItemStore.Change outcome = result;
            String reason = String.valueOf(failure);
            reply(sender, () -> {
                if (outcome == null) {
                    messages.send(sender, "item-import-failed",
                            TagResolver.resolver(values), MessageService.value("reason", reason));
                    return;
                }
                // Each Change constant maps to its own message key, with DONE using the key chosen
                // by the caller.
                messages.send(sender, switch (outcome) {
                    case DONE -> doneKey;
                    case CATEGORY_EXISTS -> "item-category-exists";
                    case CATEGORY_UNKNOWN -> "item-category-unknown";
                    case ITEM_EXISTS -> "item-import-exists";
                    case ITEM_UNKNOWN -> "item-import-unknown";
                }, values);
                // Machines are counted inside the reply task, so machine definitions are read on
                // the sender's scheduler rather than on the async thread.
                long machines = warnMachines && outcome == ImportedItemStore.Change.DONE
                        ? machinesUsing(category, item) : 0L;
                if (machines > 0) {
                    messages.send(sender, "item-machine-warning", TagResolver.resolver(values),
                            MessageService.value("machines", Long.toString(machines)));
                }
            });
        });
    }

    /** Machines whose recipes, search input or display icon use the imported item, or any item of the category. */
    private long machinesUsing(String category, String item) {
        // For category "ores" alone, any id starting with "ores:" matches, such as "ores:ruby" but
        // not "ores2:ruby"; with item "ruby" only "ores:ruby" matches.
        Predicate<String> used = item == null
                ? id -> id.startsWith(category + ":")
                : id -> id.equals(category + ":" + item);
        return workstations.definitions().stream().filter(machine -> {
            // References cover the search input item plus, for every recipe, its input when that
            // is an item reference and each output item.
            Stream<ItemReference> references = Stream.concat(
                    Stream.of(machine.search().inputItem()),
                    machine.recipes().stream().flatMap(recipe -> Stream.concat(
                            reference(recipe.input()), recipe.outputs().stream().map(OutputDefinition::item))));
            // The display icon is tested separately and only when the machine has a placement.
            boolean icon = machine.placement() != null
                    && machine.placement().displayIcon().provider() == ProviderId.IMPORTED
                    && used.test(machine.placement().displayIcon().itemId());
            // Each reference's provider is resolved against the machine's own provider before
            // comparing with IMPORTED. Each machine is counted once, however many of its
            // references match.
            return icon || references.anyMatch(reference -> reference.provider(machine.provider()) == ProviderId.IMPORTED
                    && used.test(reference.providerItemId()));
        }).count();
    }

    private static Stream<ItemReference> reference(IngredientDefinition input) {
        // Inputs whose reference is not an ItemReference contribute nothing.
        return input.reference() instanceof ItemReference item ? Stream.of(item) : Stream.empty();
    }

    /**
     * The reference placeholder is the IMPORTED config id, then ":category", then ":item" only
     * when item is non-empty; for a category-level change it names just the category.
     */
    private TagResolver[] values(String category, String item) {
        return new TagResolver[] {
                MessageService.value("category", category),
                MessageService.value("item", item),
                MessageService.value("reference", ProviderId.IMPORTED.configId() + ":" + category
                        + (item.isEmpty() ? "" : ":" + item))
        };
    }

    /**
     * Players are answered on their own scheduler, and everything else on the global one.
     */
    private void reply(CommandSender sender, Runnable task) {
        if (sender instanceof Player player) {
            scheduler.player(player, task);
        } else {
            scheduler.global(task);
        }
    }

    /**
     * Sends no-permission on failure; onTabComplete uses hasAdmin instead, to stay silent.
     */
    private boolean admin(CommandSender sender) {
        if (hasAdmin(sender)) {
            return true;
        }
        messages.send(sender, "no-permission");
        return false;
    }

    private static boolean hasAdmin(CommandSender sender) {
        return sender.hasPermission(PermissionNodes.ADMIN) || sender.hasPermission(PermissionNodes.ALL);
    }

    private static String senderKey(CommandSender sender) {
        // Players are keyed by UUID, so a pending deletion follows the player across name changes;
        // console and other senders are keyed by name.
        return sender instanceof Player player ? player.getUniqueId().toString() : sender.getName();
    }

    private List<String> machineIds(Predicate<MachineDefinition> filter) {
        return workstations.definitions().stream().filter(filter).map(MachineDefinition::id).sorted().toList();
    }

    /**
     * Unlike machineIds, player names are left in the server's order.
     */
    private static List<String> players() {
        return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
    }

    @FunctionalInterface
    private interface LibraryChange {
        ImportedItemStore.Change apply() throws IOException;
    }

    private static final class PendingDeletion {
        private final String category;
        /**
         * Assigned on the command thread after the timer is created, and read by the timer and by
         * confirm or cancel handling, hence volatile.
         */
        private volatile ScheduledTask expiry;

        private PendingDeletion(String category) {
            this.category = category;
        }
    }
}

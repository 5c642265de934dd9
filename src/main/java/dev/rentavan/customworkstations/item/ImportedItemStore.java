/*
 * Holds imported item stacks as a map from category to item name to a one-item stack, loaded from
 * YAML files where each entry pairs an id with the Base64 of the stack's serialized bytes. Lookups
 * read the library field without locking and return clones or copied name lists. load() fills the
 * library, which stays empty until it runs. Each synchronized change builds a copied map and
 * publishes it into the field, so readers see either the old library or the new one. identify and
 * matches compare stacks with isSimilar and never claim a stack that differs from a fresh stack of
 * its type.
 */
package dev.rentavan.customworkstations.item;

import dev.rentavan.customworkstations.config.YamlDefaultsUpdater;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * The library of item stacks imported by command, one YAML file per category under
 * {@code imported-items/categories/}, referenced as {@code imported:<category>:<item>}.
 *
 * <p>Lookups read one volatile immutable snapshot; changes are serialized, written atomically and then
 * published as a new snapshot.
 */
public final class ImportedItemStore {
    /**
     * Category names become file names, so unlike item names they admit no slash. Neither pattern
     * admits a colon or upper case, so "ores:tools/pick" always splits into category "ores" and
     * item "tools/pick".
     */
    private static final Pattern CATEGORY = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern ITEM = Pattern.compile("[a-z0-9_./-]+");
    private static final String EXTENSION = ".yml";

    private final Path categories;
    private final Logger logger;
    private volatile SortedMap<String, SortedMap<String, ItemStack>> library = Collections.emptySortedMap();

    public ImportedItemStore(Path root, Logger logger) {
        this.categories = Objects.requireNonNull(root, "root").resolve("categories");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /** Moves a legacy {@code items/} directory to {@code root/categories} unless {@code root} already exists. */
    public static MigrationResult migrateLegacyDirectory(Path legacy, Path root) throws IOException {
        // With NOFOLLOW_LINKS, a symbolic link to a directory does not count as a legacy
        // directory.
        if (!Files.isDirectory(legacy, LinkOption.NOFOLLOW_LINKS)) {
            return MigrationResult.NOTHING_TO_MIGRATE;
        }
        if (Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            return MigrationResult.TARGET_ALREADY_EXISTS;
        }
        Files.createDirectories(root);
        Files.move(legacy, root.resolve("categories"));
        return MigrationResult.MIGRATED;
    }

    public static boolean validCategory(String name) {
        return name != null && CATEGORY.matcher(name).matches();
    }

    public static boolean validItem(String name) {
        return name != null && ITEM.matcher(name).matches();
    }

    /** Reads every category file; a file that cannot be read whole is logged and left out. */
    public synchronized void load() throws IOException {
        // The new map is published only after the whole scan, so an IOException from listing the
        // directory leaves the previous library in place.
        SortedMap<String, SortedMap<String, ItemStack>> loaded = new TreeMap<>();
        if (Files.isDirectory(categories)) {
            try (Stream<Path> files = Files.list(categories)) {
                for (Path file : files.sorted().toList()) {
                    String name = file.getFileName().toString();
                    // Symbolic links and non-.yml entries are skipped, and sorting makes the
                    // warning order repeatable.
                    if (!name.endsWith(EXTENSION) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                        continue;
                    }
                    String category = name.substring(0, name.length() - EXTENSION.length());
                    if (!validCategory(category)) {
                        logger.warning(problem(file, "file name", "not a valid category name; file ignored."));
                        continue;
                    }
                    // A category whose file fails anywhere is left out as a whole rather than
                    // loaded in part.
                    readCategory(file).ifPresent(items -> loaded.put(category, items));
                }
            }
        }
        library = Collections.unmodifiableSortedMap(loaded);
    }

    public List<String> categories() {
        // TreeMap keys, so the list is sorted.
        return List.copyOf(library.keySet());
    }

    /** Item names in the category, sorted; empty for an unknown category. */
    public List<String> items(String category) {
        SortedMap<String, ItemStack> items = library.get(category);
        return items == null ? List.of() : List.copyOf(items.keySet());
    }

    /** A fresh copy of the item with the id {@code <category>:<item>}. */
    public Optional<ItemStack> item(String id) {
        return prototype(id).map(ItemStack::clone);
    }

    /** The id of the imported item the stack is similar to; plain vanilla stacks are never claimed. */
    public Optional<String> identify(ItemStack stack) {
        if (plain(stack)) {
            return Optional.empty();
        }
        // Scans sorted categories, then sorted items, and returns the first similar prototype;
        // isSimilar ignores the stack amount.
        for (var category : library.entrySet()) {
            for (var item : category.getValue().entrySet()) {
                if (item.getValue().isSimilar(stack)) {
                    return Optional.of(category.getKey() + ":" + item.getKey());
                }
            }
        }
        return Optional.empty();
    }

    public boolean matches(String id, ItemStack stack) {
        // A null id, an id without a colon or an unknown id gives false.
        return !plain(stack) && prototype(id).map(item -> item.isSimilar(stack)).orElse(false);
    }

    public synchronized Change createCategory(String category) throws IOException {
        if (!validCategory(category)) {
            throw new IllegalArgumentException("invalid category name");
        }
        // The file is checked too, so a file that exists but was left out by load() is not
        // overwritten by an empty category.
        if (library.containsKey(category) || Files.exists(file(category), LinkOption.NOFOLLOW_LINKS)) {
            return Change.CATEGORY_EXISTS;
        }
        write(category, new TreeMap<>());
        return Change.DONE;
    }

    public synchronized Change deleteCategory(String category) throws IOException {
        if (!library.containsKey(category)) {
            return Change.CATEGORY_UNKNOWN;
        }
        // The file is removed before the snapshot drops the category; a failed delete throws and
        // leaves the snapshot unchanged.
        Files.deleteIfExists(file(category));
        SortedMap<String, SortedMap<String, ItemStack>> next = new TreeMap<>(library);
        next.remove(category);
        library = Collections.unmodifiableSortedMap(next);
        return Change.DONE;
    }

    /** Adds a new item; the stack is stored as one item and must not be a plain vanilla stack. */
    public synchronized Change importItem(String category, String item, ItemStack stack) throws IOException {
        return put(category, item, stack, false);
    }

    public synchronized Change updateItem(String category, String item, ItemStack stack) throws IOException {
        return put(category, item, stack, true);
    }

    public synchronized Change deleteItem(String category, String item) throws IOException {
        SortedMap<String, ItemStack> items = library.get(category);
        if (items == null) {
            return Change.CATEGORY_UNKNOWN;
        }
        if (!items.containsKey(item)) {
            return Change.ITEM_UNKNOWN;
        }
        SortedMap<String, ItemStack> next = new TreeMap<>(items);
        next.remove(item);
        // An emptied category keeps its file with an empty item list.
        write(category, next);
        return Change.DONE;
    }

    private Change put(String category, String item, ItemStack stack, boolean replace) throws IOException {
        if (!validCategory(category) || !validItem(item)) {
            throw new IllegalArgumentException("invalid category or item name");
        }
        // Plain stacks are refused because identify and matches never claim them, so such an
        // import could never be recognised.
        if (plain(stack)) {
            throw new IllegalArgumentException("a plain vanilla item needs no import; use its minecraft: id");
        }
        SortedMap<String, ItemStack> items = library.get(category);
        if (items == null) {
            return Change.CATEGORY_UNKNOWN;
        }
        // Import needs the name absent and update needs it present: importing an existing name
        // gives ITEM_EXISTS, and updating a missing one gives ITEM_UNKNOWN.
        if (items.containsKey(item) != replace) {
            return replace ? Change.ITEM_UNKNOWN : Change.ITEM_EXISTS;
        }
        // The caller's stack is untouched; a held stack of 16 is stored as a single item.
        ItemStack stored = stack.clone();
        stored.setAmount(1);
        SortedMap<String, ItemStack> next = new TreeMap<>(items);
        next.put(item, stored);
        write(category, next);
        return Change.DONE;
    }

    private Optional<ItemStack> prototype(String id) {
        // Splits at the first colon; a null id or one without a colon yields nothing.
        int separator = id == null ? -1 : id.indexOf(':');
        if (separator < 0) {
            return Optional.empty();
        }
        SortedMap<String, ItemStack> items = library.get(id.substring(0, separator));
        return items == null ? Optional.empty() : Optional.ofNullable(items.get(id.substring(separator + 1)));
    }

    private Optional<SortedMap<String, ItemStack>> readCategory(Path file) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file.toFile());
        } catch (IOException | InvalidConfigurationException exception) {
            logger.warning(problem(file, "file", "could not be read (" + exception.getMessage()
                    + "); category ignored."));
            return Optional.empty();
        }
        SortedMap<String, ItemStack> items = new TreeMap<>();
        List<?> entries = yaml.getList("items", List.of());
        for (int index = 0; index < entries.size(); index++) {
            String path = "items[" + index + "]";
            // Each entry must be a map holding string id and data values; any bad entry rejects
            // the whole file.
            if (!(entries.get(index) instanceof Map<?, ?> entry)
                    || !(entry.get("id") instanceof String id) || !(entry.get("data") instanceof String data)) {
                logger.warning(problem(file, path, "needs a string 'id' and 'data'; category ignored."));
                return Optional.empty();
            }
            // Duplicate ids also reject the file, rather than letting a later entry win.
            if (!validItem(id) || items.containsKey(id)) {
                logger.warning(problem(file, path + ".id", "'" + id
                        + "' is not a valid, unique item name; category ignored."));
                return Optional.empty();
            }
            try {
                // A bad Base64 string makes the decoder throw IllegalArgumentException, which the
                // same catch handles.
                ItemStack stack = ItemStack.deserializeBytes(Base64.getDecoder().decode(data));
                stack.setAmount(1);
                items.put(id, stack);
            } catch (IllegalArgumentException | IllegalStateException exception) {
                logger.warning(problem(file, path + ".data", "is not a valid item ("
                        + exception.getMessage() + "); category ignored."));
                return Optional.empty();
            }
        }
        return Optional.of(items);
    }

    private void write(String category, SortedMap<String, ItemStack> items) throws IOException {
        List<Map<String, String>> entries = new ArrayList<>();
        items.forEach((id, stack) -> {
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("id", id);
            entry.put("data", Base64.getEncoder().encodeToString(stack.serializeAsBytes()));
            entries.add(entry);
        });
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("items", entries);
        // The file is written before the new snapshot is published, so a failed write throws and
        // the library keeps its old contents.
        YamlDefaultsUpdater.write(file(category), yaml);
        SortedMap<String, SortedMap<String, ItemStack>> next = new TreeMap<>(library);
        next.put(category, Collections.unmodifiableSortedMap(items));
        library = Collections.unmodifiableSortedMap(next);
    }

    private Path file(String category) {
        return categories.resolve(category + EXTENSION);
    }

    private String problem(Path file, String path, String message) {
        // For example "imported-items/categories/ores.yml -> items[2].id: ..." locates the faulty
        // entry.
        return "imported-items/categories/" + file.getFileName() + " -> " + path + ": " + message;
    }

    private static boolean plain(ItemStack stack) {
        // A stack counts as plain when it is null, air, or similar to a new stack of its material,
        // i.e. carries nothing beyond the type; a renamed diamond is not plain.
        return stack == null || stack.getType().isAir() || stack.isSimilar(new ItemStack(stack.getType()));
    }

    public enum MigrationResult {
        MIGRATED,
        TARGET_ALREADY_EXISTS,
        NOTHING_TO_MIGRATE
    }

    /** The outcome of a library change. */
    public enum Change {
        DONE,
        CATEGORY_EXISTS,
        CATEGORY_UNKNOWN,
        ITEM_EXISTS,
        ITEM_UNKNOWN
    }
}

package dev.rentavan.customworkstations.resource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Cleans up what earlier data-directory layouts of the plugin left behind.
 *
 * <p>Only an empty folder the current schema no longer loads is removed. Everything else is reported and left
 * untouched: the installation state store reads and removes the old version markers itself, the imported item
 * library moves {@code items/}, and files in the old {@code menus/} and {@code layouts/} folders are the user's.
 * Problems are reported as {@link Action#FAILED} entries, never thrown.
 */
public final class LegacyResourceMigration {

    private final Path dataDirectory;

    /** @param dataDirectory the authoritative plugin data directory */
    public LegacyResourceMigration(Path dataDirectory) {
        Objects.requireNonNull(dataDirectory, "dataDirectory");
        this.dataDirectory = dataDirectory.toAbsolutePath().normalize();
    }

    /** Returns the resources earlier layouts of the plugin left in its data directory. */
    public static List<LegacyResource> knownResources() {
        return List.of(
                new LegacyResource("default-content-version.txt", Kind.STATE_MARKER),
                new LegacyResource("provider-packs/pack-version.txt", Kind.STATE_MARKER),
                new LegacyResource("menus", Kind.UNLOADED_DIRECTORY),
                new LegacyResource("layouts", Kind.UNLOADED_DIRECTORY),
                new LegacyResource("items", Kind.ITEM_LIBRARY));
    }

    /**
     * Handles each present resource; absent ones produce no entry.
     *
     * @param resources the legacy resources to look for
     * @return one entry per present resource
     */
    public Result apply(Collection<LegacyResource> resources) {
        List<Entry> entries = new ArrayList<>();
        for (LegacyResource resource : resources) {
            Path target = dataDirectory.resolve(resource.path()).normalize();
            try {
                if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    entries.add(apply(resource, target));
                }
            } catch (IOException | UncheckedIOException | SecurityException exception) {
                entries.add(new Entry(target, Action.FAILED, String.valueOf(exception.getMessage())));
            }
        }
        return new Result(entries);
    }

    private Entry apply(LegacyResource resource, Path target) throws IOException {
        return switch (resource.kind()) {
            case STATE_MARKER -> new Entry(target, Action.KEPT, "read and removed with the installation state");
            case ITEM_LIBRARY -> new Entry(target, Action.KEPT, "moved to imported-items/ by the item library");
            case UNLOADED_DIRECTORY -> unloadedDirectory(target);
        };
    }

    private Entry unloadedDirectory(Path target) throws IOException {
        if (Files.isSymbolicLink(target) || !Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
            return new Entry(target, Action.FAILED, "expected a directory; it was left untouched");
        }
        boolean empty;
        try (Stream<Path> children = Files.list(target)) {
            empty = children.findAny().isEmpty();
        }
        if (!empty) {
            return new Entry(target, Action.KEPT,
                    "its files are not loaded by the current schema; migrate them into machines/ and recipes/");
        }
        Files.delete(target);
        return new Entry(target, Action.DELETED, "empty and no longer loaded");
    }

    /** How a legacy resource is handled. */
    public enum Kind {
        /** An old version marker, read and removed by the installation state store. */
        STATE_MARKER,
        /** A definition folder the current schema does not load: removed only when empty. */
        UNLOADED_DIRECTORY,
        /** The old imported item folder, moved by the imported item library. */
        ITEM_LIBRARY
    }

    /** A legacy resource by its path relative to the data directory. */
    public record LegacyResource(String path, Kind kind) {
        public LegacyResource {
            Objects.requireNonNull(path, "path");
            Objects.requireNonNull(kind, "kind");
        }
    }

    /** The disposition of one present legacy resource. */
    public enum Action {
        DELETED,
        KEPT,
        FAILED
    }

    /** The outcome for one present legacy resource. */
    public record Entry(Path target, Action action, String detail) {
        public Entry {
            Objects.requireNonNull(target, "target");
            Objects.requireNonNull(action, "action");
            Objects.requireNonNull(detail, "detail");
        }
    }

    /** The immutable result of one migration pass. */
    public record Result(List<Entry> entries) {
        public Result {
            entries = List.copyOf(entries);
        }

        /** Returns the number of removed resources. */
        public long deleted() {
            return entries.stream().filter(entry -> entry.action() == Action.DELETED).count();
        }

        /** Returns a one-line summary of the removed resources. */
        public String summary() {
            return "Removed " + deleted() + " obsolete legacy resource(s): " + entries.stream()
                    .filter(entry -> entry.action() == Action.DELETED)
                    .map(entry -> entry.target().getFileName().toString())
                    .collect(Collectors.joining(", "));
        }
    }
}

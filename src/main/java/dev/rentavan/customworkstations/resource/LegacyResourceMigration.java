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
 * <p>Only an empty folder the current schema no longer loads ({@code menus/}, {@code layouts/}) is removed; files in
 * them are the user's and are left untouched. Problems are reported as {@link Action#FAILED} entries, never thrown.
 */
public final class LegacyResourceMigration {

    private final Path dataDirectory;

    /** @param dataDirectory the authoritative plugin data directory */
    public LegacyResourceMigration(Path dataDirectory) {
        Objects.requireNonNull(dataDirectory, "dataDirectory");
        // Made absolute and normalized once, so every resolved target and every Entry path is
        // absolute.
        this.dataDirectory = dataDirectory.toAbsolutePath().normalize();
    }

    /** Returns the folders, relative to the data directory, that earlier layouts of the plugin loaded. */
    public static List<String> knownResources() {
        return List.of("menus", "layouts");
    }

    /**
     * Removes each of these folders that is empty; absent and non-empty ones produce no entry.
     *
     * @param resources the legacy folders to look for
     * @return one entry per removed or failed folder
     */
    public Result apply(Collection<String> resources) {
        List<Entry> entries = new ArrayList<>();
        for (String resource : resources) {
            // Normalized so the path in an Entry carries no "." or ".." segments.
            Path target = dataDirectory.resolve(resource).normalize();
            try {
                // NOFOLLOW_LINKS lets a dangling symbolic link count as present, so it reaches
                // removeIfEmpty and is reported as FAILED instead of being skipped silently.
                if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    removeIfEmpty(target, entries);
                }
            } catch (IOException | UncheckedIOException | SecurityException exception) {
                entries.add(new Entry(target, Action.FAILED, String.valueOf(exception.getMessage())));
            }
        }
        return new Result(entries);
    }

    private void removeIfEmpty(Path target, List<Entry> entries) throws IOException {
        // A symbolic link, even one pointing at a directory, and a plain file are never deleted;
        // each becomes a FAILED entry.
        if (Files.isSymbolicLink(target) || !Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
            entries.add(new Entry(target, Action.FAILED, "expected a directory; it was left untouched"));
            return;
        }
        // The stream is closed before the delete, and findAny reads at most one child.
        try (Stream<Path> children = Files.list(target)) {
            if (children.findAny().isPresent()) {
                return;
            }
        }
        // A file created after the listing makes delete throw DirectoryNotEmptyException, which
        // apply records as FAILED.
        Files.delete(target);
        entries.add(new Entry(target, Action.DELETED, "empty and no longer loaded"));
    }

    /** The disposition of one present legacy resource. */
    public enum Action {
        DELETED,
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
            // The copy is immutable, and it throws on a null list or a null entry.
            entries = List.copyOf(entries);
        }

        /** Returns the number of removed resources. */
        public long deleted() {
            return entries.stream().filter(entry -> entry.action() == Action.DELETED).count();
        }

        /** Returns a one-line summary of the removed resources. */
        public String summary() {
            // Only DELETED entries are listed. With none, the text ends right after the colon.
            return "Removed " + deleted() + " obsolete legacy resource(s): " + entries.stream()
                    .filter(entry -> entry.action() == Action.DELETED)
                    .map(entry -> entry.target().getFileName().toString())
                    .collect(Collectors.joining(", "));
        }
    }
}

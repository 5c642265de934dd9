package dev.rentavan.customworkstations.resource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Installs bundled example files into the managed examples directory.
 *
 * <p>An existing file is replaced only when its content differs from the bundled resource; the new content is
 * written to a temporary file first and then moved into place.
 */
public final class ManagedExampleInstaller {
    private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    private final Path directory;
    private final ClassLoader resources;
    private final MoveOperation mover;

    /**
     * Creates an installer rooted at {@code pluginDataDirectory/examples}.
     *
     * @param pluginDataDirectory the authoritative plugin data directory
     * @param resources the plugin classloader that owns the bundled examples
     */
    public ManagedExampleInstaller(Path pluginDataDirectory, ClassLoader resources) {
        this(pluginDataDirectory, resources, Files::move);
    }

    ManagedExampleInstaller(Path pluginDataDirectory, ClassLoader resources, MoveOperation mover) {
        Objects.requireNonNull(pluginDataDirectory, "pluginDataDirectory");
        this.directory = pluginDataDirectory.toAbsolutePath().normalize().resolve("examples");
        this.resources = Objects.requireNonNull(resources, "resources");
        this.mover = Objects.requireNonNull(mover, "mover");
    }

    /** Returns the managed examples directory. */
    public Path directory() {
        return directory;
    }

    /**
     * Installs the supplied examples in the iteration order of the supplied collection.
     *
     * @param examples the examples to install
     * @return the per-file and aggregate result
     * @throws IOException if the directory is unsuitable or any example cannot be inspected/replaced
     * @throws IllegalArgumentException if two examples target the same managed file or a target is unsafe
     */
    public synchronized Report install(Collection<Example> examples) throws IOException {
        Objects.requireNonNull(examples, "examples");
        List<Example> requested = List.copyOf(examples);
        validateTargets(requested);
        prepareDirectory();

        ArrayList<EntryResult> results = new ArrayList<>(requested.size());
        for (Example example : requested) {
            Path target = directory.resolve(example.fileName());
            try {
                results.add(install(example, target));
            } catch (IOException exception) {
                throw new IOException("Could not install bundled example '" + example.resourcePath()
                        + "' at '" + target + "': " + exception.getMessage(), exception);
            }
        }
        return new Report(results);
    }

    private void validateTargets(List<Example> examples) {
        Set<Path> targets = new HashSet<>();
        for (Example example : examples) {
            Path target = directory.resolve(example.fileName()).normalize();
            if (!target.getParent().equals(directory) || !targets.add(target)) {
                throw new IllegalArgumentException("Duplicate or unsafe managed example target: "
                        + example.fileName());
            }
        }
    }

    private void prepareDirectory() throws IOException {
        try {
            if (Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
                if (Files.isSymbolicLink(directory)) {
                    throw new IOException("the examples directory must not be a symbolic link");
                }
                if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("the examples path exists but is not a directory");
                }
            } else {
                Files.createDirectories(directory);
                if (Files.isSymbolicLink(directory)) {
                    throw new IOException("the examples directory must not be a symbolic link");
                }
            }
        } catch (IOException exception) {
            throw new IOException("Could not prepare managed example directory '" + directory + "': "
                    + exception.getMessage(), exception);
        }
    }

    private EntryResult install(Example example, Path target) throws IOException {
        byte[] bundled = readResource(example.resourcePath());
        boolean existed = Files.exists(target, LinkOption.NOFOLLOW_LINKS);
        if (existed && Files.isSymbolicLink(target)) {
            throw new IOException("the managed target must not be a symbolic link");
        }
        if (existed) {
            if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("the managed target must be a regular file");
            }
            if (Files.size(target) == bundled.length && Arrays.equals(bundled, Files.readAllBytes(target))) {
                return new EntryResult(example, target, Action.UNCHANGED);
            }
        }

        replace(target, bundled);
        return new EntryResult(example, target, existed ? Action.UPDATED : Action.CREATED);
    }

    private byte[] readResource(String resourcePath) throws IOException {
        try (InputStream input = resources.getResourceAsStream(resourcePath)) {
            if (input == null) {
                throw new IOException("resource is missing from the plugin JAR; verify the packaged resource path");
            }
            return input.readAllBytes();
        }
    }

    private void replace(Path target, byte[] content) throws IOException {
        Path temporary = Files.createTempFile(directory, ".customworkstations-", ".tmp");
        try {
            Files.write(temporary, content, StandardOpenOption.TRUNCATE_EXISTING);
            moveIntoPlace(temporary, target);
        } catch (IOException exception) {
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException cleanupFailure) {
                exception.addSuppressed(cleanupFailure);
            }
            throw exception;
        }
    }

    private void moveIntoPlace(Path source, Path target) throws IOException {
        try {
            mover.move(source, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException atomicFailure) {
            try {
                mover.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException fallbackFailure) {
                fallbackFailure.addSuppressed(atomicFailure);
                throw fallbackFailure;
            }
        }
    }

    /**
     * A bundled resource and its plain file name inside the managed examples directory.
     */
    public record Example(String resourcePath, String fileName) {
        public Example {
            Objects.requireNonNull(resourcePath, "resourcePath");
            Objects.requireNonNull(fileName, "fileName");
            if (resourcePath.isBlank() || resourcePath.startsWith("/") || resourcePath.contains("\\")
                    || hasUnsafeSegment(resourcePath)) {
                throw new IllegalArgumentException("Resource path must be a relative classpath resource: "
                        + resourcePath);
            }
            if (!FILE_NAME.matcher(fileName).matches()) {
                throw new IllegalArgumentException("Managed example target must be a plain file name: "
                        + fileName);
            }
        }

        private static boolean hasUnsafeSegment(String resourcePath) {
            return Arrays.stream(resourcePath.split("/", -1))
                    .anyMatch(segment -> segment.isBlank() || segment.equals(".") || segment.equals(".."));
        }
    }

    /** The per-file disposition after installation. */
    public enum Action {
        CREATED,
        UPDATED,
        UNCHANGED
    }

    /** The outcome of one managed example. */
    public record EntryResult(Example example, Path target, Action action) {
        public EntryResult {
            Objects.requireNonNull(example, "example");
            Objects.requireNonNull(target, "target");
            Objects.requireNonNull(action, "action");
        }

        /** Whether this example produced a file change or creation. */
        public boolean changed() {
            return action != Action.UNCHANGED;
        }
    }

    /** The immutable result of one managed-example installation pass. */
    public record Report(List<EntryResult> entries) {
        public Report {
            entries = List.copyOf(entries);
        }

        /** Returns the number of created examples. */
        public long created() {
            return count(Action.CREATED);
        }

        /** Returns the number of updated examples. */
        public long updated() {
            return count(Action.UPDATED);
        }

        /** Returns the number of already-current examples. */
        public long unchanged() {
            return count(Action.UNCHANGED);
        }

        /** Returns only the created or updated target paths. */
        public List<Path> changedFiles() {
            return entries.stream().filter(EntryResult::changed).map(EntryResult::target).toList();
        }

        /** Returns a one-line summary of the counts. */
        public String summary() {
            return "Managed examples: " + created() + " created, " + updated() + " updated, "
                    + unchanged() + " unchanged";
        }

        private long count(Action action) {
            return entries.stream().filter(entry -> entry.action() == action).count();
        }
    }

    @FunctionalInterface
    interface MoveOperation {
        void move(Path source, Path target, CopyOption... options) throws IOException;
    }
}

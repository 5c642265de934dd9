package dev.rentavan.customworkstations.resource;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;

/**
 * Installs and replaces the provider-pack bundle.
 *
 * <p>All files are copied from the plugin JAR into a staging directory. Only after the copy succeeds does
 * the installer move the installed tree aside, move the staging directory into its place and delete the old tree.
 */
public final class ProviderPackInstaller {
    private static final String RESOURCE_ROOT = "provider-packs";

    private final Path dataDirectory;
    private final Path directory;
    private final ClassLoader resources;

    /**
     * Creates an installer rooted at {@code dataDirectory/provider-packs}.
     *
     * @param dataDirectory the authoritative plugin data directory
     * @param resources the plugin classloader that owns the built-in resources
     */
    public ProviderPackInstaller(Path dataDirectory, ClassLoader resources) {
        Objects.requireNonNull(dataDirectory, "dataDirectory");
        this.dataDirectory = dataDirectory.toAbsolutePath().normalize();
        this.directory = this.dataDirectory.resolve(RESOURCE_ROOT);
        this.resources = Objects.requireNonNull(resources, "resources");
    }

    /**
     * Installs the bundle unless its version marker already matches {@code currentVersion}.
     *
     * @param currentVersion the previously installed marker
     * @return the installation result and new version
     * @throws IOException if the bundle is incomplete, staging fails, or the installed tree cannot be replaced
     */
    public synchronized Report install(String currentVersion) throws IOException {
        prepareDataDirectory();
        BundledResourceTree bundle = BundledResourceTree.load(RESOURCE_ROOT, resources);
        // A null or different marker never matches, so the bundle is installed.
        if (bundle.version().equals(currentVersion)) {
            return new Report(Action.UNCHANGED, bundle.version(), bundle.entries().size());
        }

        Path staging = extract(bundle);
        try {
            if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
                move(staging, directory);
                return new Report(Action.INSTALLED, bundle.version(), bundle.entries().size());
            }
            // A symlink or plain file here is refused rather than moved or replaced.
            if (Files.isSymbolicLink(directory) || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Provider pack path must be a directory: " + directory);
            }

            // Derived from the unique staging name, so it cannot collide with an earlier install's
            // leftovers; for example ".provider-packs-123" becomes ".provider-packs-123-previous".
            Path previous = staging.resolveSibling(staging.getFileName() + "-previous");
            move(directory, previous);
            try {
                move(staging, directory);
            } catch (IOException exception) {
                // Puts the old tree back so a failed swap leaves the last installed version in
                // place rather than no directory at all.
                move(previous, directory);
                throw exception;
            }
            deleteIfPresent(previous);
            return new Report(Action.UPDATED, bundle.version(), bundle.entries().size());
        } finally {
            // After a successful move the staging path no longer exists, so this only removes
            // staging left behind by a failure.
            deleteIfPresent(staging);
        }
    }

    private void prepareDataDirectory() throws IOException {
        if (Files.exists(dataDirectory, LinkOption.NOFOLLOW_LINKS)) {
            if (Files.isSymbolicLink(dataDirectory)
                    || !Files.isDirectory(dataDirectory, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Plugin data path must be a directory: " + dataDirectory);
            }
            return;
        }
        Files.createDirectories(dataDirectory);
    }

    private Path extract(BundledResourceTree bundle) throws IOException {
        // Staging lives inside the data directory, on the same file system as the installed tree,
        // so the later moves can usually be atomic renames.
        Path staging = Files.createTempDirectory(dataDirectory, ".provider-packs-");
        boolean complete = false;
        try {
            for (BundledResourceTree.Entry entry : bundle.entries()) {
                Path target = staging.resolve(entry.relativePath()).normalize();
                // Normalizing first makes entries such as "../x" resolve outside staging, and this
                // check rejects them before anything is written.
                if (!target.startsWith(staging)) {
                    throw new IOException("Provider pack path escapes the staging directory: "
                            + entry.relativePath());
                }
                bundle.copy(entry, target);
            }
            complete = true;
            return staging;
        } finally {
            // Removes a partly copied tree when any entry fails.
            if (!complete) {
                deleteIfPresent(staging);
            }
        }
    }

    private void move(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            // The fallback move has no REPLACE_EXISTING, so it fails rather than overwrite an
            // existing target.
            Files.move(source, target);
        }
    }

    private void deleteIfPresent(Path root) throws IOException {
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException failure) throws IOException {
                // A directory that could not be fully read is not deleted; the error is passed on.
                if (failure != null) {
                    throw failure;
                }
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** The disposition of the most recent bundle install. */
    public enum Action {
        INSTALLED,
        UPDATED,
        UNCHANGED
    }

    /** An immutable installation result. */
    public record Report(Action action, String version, int files) {
        public Report {
            Objects.requireNonNull(action, "action");
            Objects.requireNonNull(version, "version");
        }

        /** Returns a one-line summary of the result. */
        public String summary() {
            return switch (action) {
                case INSTALLED -> "Installed provider pack bundle " + version + " (" + files + " files)";
                case UPDATED -> "Replaced provider pack bundle with version " + version
                        + " (" + files + " files)";
                case UNCHANGED -> "Provider pack bundle " + version + " is current";
            };
        }
    }
}

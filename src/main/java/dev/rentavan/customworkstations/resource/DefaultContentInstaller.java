package dev.rentavan.customworkstations.resource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Installs the bundled default machines and recipes into the data directory once.
 *
 * <p>A file that already exists is never replaced: it is kept as the user's.
 */
public final class DefaultContentInstaller {
    private static final String RESOURCE_ROOT = "default-content";

    private final Path dataDirectory;
    private final ClassLoader resources;

    /**
     * Creates an installer for {@code dataDirectory/machines} and {@code dataDirectory/recipes}.
     *
     * @param dataDirectory the authoritative plugin data directory
     * @param resources the plugin classloader that owns the bundled default content
     */
    public DefaultContentInstaller(Path dataDirectory, ClassLoader resources) {
        Objects.requireNonNull(dataDirectory, "dataDirectory");
        this.dataDirectory = dataDirectory.toAbsolutePath().normalize();
        this.resources = Objects.requireNonNull(resources, "resources");
    }

    /**
     * Copies every bundled default file that does not exist yet, unless the content was installed before.
     *
     * @param alreadyInstalled whether an earlier start installed the default content
     * @return the installation result
     * @throws IOException if the bundle is incomplete or a file cannot be written
     */
    public synchronized Report install(boolean alreadyInstalled) throws IOException {
        if (alreadyInstalled) {
            return new Report(Action.SKIPPED, List.of(), List.of());
        }
        BundledResourceTree bundle = BundledResourceTree.load(RESOURCE_ROOT, resources);
        List<Path> created = new ArrayList<>();
        List<Path> kept = new ArrayList<>();
        for (BundledResourceTree.Entry entry : bundle.entries()) {
            Path target = dataDirectory.resolve(entry.relativePath()).normalize();
            if (!target.startsWith(dataDirectory)) {
                throw new IOException("Default content path escapes the data directory: " + entry.relativePath());
            }
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                kept.add(target);
                continue;
            }
            bundle.copy(entry, target);
            created.add(target);
        }
        return new Report(Action.INSTALLED, created, kept);
    }

    /** The disposition of one installation pass. */
    public enum Action {
        INSTALLED,
        SKIPPED
    }

    /** An immutable installation result: the files written and the existing files left as they were. */
    public record Report(Action action, List<Path> created, List<Path> kept) {
        public Report {
            Objects.requireNonNull(action, "action");
            created = List.copyOf(created);
            kept = List.copyOf(kept);
        }

        /** Returns a one-line summary of the result. */
        public String summary() {
            return switch (action) {
                case INSTALLED -> "Installed the default machines and recipes: " + created.size() + " created, "
                        + kept.size() + " existing kept";
                case SKIPPED -> "The default machines and recipes were installed before";
            };
        }
    }
}

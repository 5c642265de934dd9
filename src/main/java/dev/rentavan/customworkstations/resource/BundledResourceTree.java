package dev.rentavan.customworkstations.resource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A folder of bundled resources, listed by its index.
 *
 * <p>A class loader cannot list a folder inside the plugin JAR, so every bundled folder carries
 * {@code <root>/bundle.index}: blank lines and lines starting with '#' are ignored, the first other line is the
 * bundle version and every further line names one file relative to the root.
 */
public final class BundledResourceTree {
    private static final String INDEX = "bundle.index";

    private final String root;
    private final ClassLoader resources;
    private final String version;
    private final List<Entry> entries;

    private BundledResourceTree(String root, ClassLoader resources, String version, List<Entry> entries) {
        this.root = root;
        this.resources = resources;
        this.version = version;
        this.entries = List.copyOf(entries);
    }

    /**
     * Reads the index of a bundled folder and checks that every listed file is present.
     *
     * @param root the folder's classpath path
     * @param resources the plugin classloader that owns the bundled folder
     * @return the listed bundle
     * @throws IOException if the index is missing or has no version, or a listed file is missing
     * @throws IllegalArgumentException if a listed path is not a plain relative path
     */
    public static BundledResourceTree load(String root, ClassLoader resources) throws IOException {
        Objects.requireNonNull(root, "root");
        Objects.requireNonNull(resources, "resources");
        String indexPath = root + "/" + INDEX;
        List<String> lines;
        try (InputStream input = resources.getResourceAsStream(indexPath)) {
            if (input == null) {
                throw new IOException("Bundled resource index '" + indexPath + "' is missing from the plugin JAR");
            }
            lines = new String(input.readAllBytes(), StandardCharsets.UTF_8).lines()
                    .map(String::trim)
                    .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                    .toList();
        }
        if (lines.isEmpty()) {
            throw new IOException("Bundled resource index '" + indexPath + "' has no version");
        }

        List<Entry> entries = new ArrayList<>();
        Set<String> listed = new HashSet<>();
        for (String path : lines.subList(1, lines.size())) {
            Entry entry = new Entry(path);
            if (!listed.add(path)) {
                throw new IOException("Bundled resource '" + path + "' is listed twice in '" + indexPath + "'");
            }
            if (resources.getResource(root + "/" + path) == null) {
                throw new IOException("Bundled resource '" + root + "/" + path + "' is listed in '" + indexPath
                        + "' but missing from the plugin JAR");
            }
            entries.add(entry);
        }
        return new BundledResourceTree(root, resources, lines.getFirst(), entries);
    }

    /** Returns the bundle version named by the index. */
    public String version() {
        return version;
    }

    /** Returns the listed files in index order. */
    public List<Entry> entries() {
        return entries;
    }

    /**
     * Copies one listed file to a target that must not exist yet, creating its parent directories.
     *
     * @throws java.nio.file.FileAlreadyExistsException if the target already exists
     * @throws IOException if the resource cannot be read or the target cannot be written
     */
    public void copy(Entry entry, Path target) throws IOException {
        Objects.requireNonNull(entry, "entry");
        Objects.requireNonNull(target, "target");
        Path parent = target.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try (InputStream input = resources.getResourceAsStream(root + "/" + entry.relativePath())) {
            if (input == null) {
                throw new IOException("Bundled resource '" + root + "/" + entry.relativePath()
                        + "' is missing from the plugin JAR");
            }
            Files.copy(input, target);
        }
    }

    /** One listed file, by its '/'-separated path relative to the bundle root. */
    public record Entry(String relativePath) {
        public Entry {
            Objects.requireNonNull(relativePath, "relativePath");
            if (relativePath.isBlank() || relativePath.startsWith("/") || relativePath.contains("\\")
                    || Arrays.stream(relativePath.split("/", -1)).anyMatch(segment -> segment.isBlank()
                            || segment.equals(".") || segment.equals(".."))) {
                throw new IllegalArgumentException("Bundled resource path must be a plain relative path: "
                        + relativePath);
            }
        }
    }
}

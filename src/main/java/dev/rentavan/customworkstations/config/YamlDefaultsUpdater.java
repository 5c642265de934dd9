/*
 * Merges default settings into a user's YAML configuration without overwriting existing values. It
 * writes a configuration back to disk by writing a temporary file beside the target and moving it
 * into place. addMissing reports whether anything was added, so a caller can write only when
 * needed.
 */
package dev.rentavan.customworkstations.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.bukkit.configuration.file.YamlConfiguration;

public final class YamlDefaultsUpdater {

    private YamlDefaultsUpdater() {
    }

    /**
     * Walks every default path, including nested ones, and adds only the paths the user file
     * lacks; a null defaults object changes nothing.
     */
    static boolean addMissing(YamlConfiguration configuration, YamlConfiguration defaults) {
        if (defaults == null) {
            return false;
        }
        boolean changed = false;
        for (String path : defaults.getKeys(true)) {
            // contains with ignoreDefault set to true checks only the user's own values. A path
            // under a scalar is skipped: if the user set search: false while defaults define
            // search.workstation, adding the child would replace the user's false with a section.
            if (configuration.contains(path, true) || hasScalarAncestor(configuration, path)) {
                continue;
            }
            if (defaults.isConfigurationSection(path)) {
                // Sections are created empty. Their child keys are also part of the walk and are
                // filled in separately, so a partly present section gains only the missing
                // children.
                configuration.createSection(path);
            } else {
                configuration.set(path, defaults.get(path));
            }
            // Default comments are copied only for paths added here, so comments the user edited
            // on existing keys are kept.
            configuration.setComments(path, defaults.getComments(path));
            configuration.setInlineComments(path, defaults.getInlineComments(path));
            changed = true;
        }
        return changed;
    }

    private static boolean hasScalarAncestor(YamlConfiguration configuration, String path) {
        for (int separator = path.indexOf('.'); separator >= 0; separator = path.indexOf('.', separator + 1)) {
            String ancestor = path.substring(0, separator);
            if (configuration.contains(ancestor, true) && !configuration.isConfigurationSection(ancestor)) {
                return true;
            }
        }
        return false;
    }

    public static void write(Path file, YamlConfiguration configuration) throws IOException {
        // Made absolute and normalized so the parent lookup below also works for a bare file name.
        Path target = file.toAbsolutePath().normalize();
        if (Files.isSymbolicLink(target)) {
            throw new IOException("refusing to replace a symbolic link: " + target);
        }
        Path parent = target.getParent();
        if (parent == null) {
            throw new IOException("configuration path has no parent: " + target);
        }
        Files.createDirectories(parent);
        // Checked after creation, so an existing linked directory is refused before anything is
        // written into it.
        if (Files.isSymbolicLink(parent)) {
            throw new IOException("configuration directory must not be a symbolic link: " + parent);
        }

        // Created in the target's own directory so the final move stays on one file system and can
        // usually be atomic.
        Path temporary = Files.createTempFile(parent, ".customworkstations-", ".yml.tmp");
        try {
            Files.writeString(temporary, configuration.saveToString(), StandardCharsets.UTF_8,
                    StandardOpenOption.TRUNCATE_EXISTING);
            replace(temporary, target);
        } catch (IOException exception) {
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException cleanupFailure) {
                exception.addSuppressed(cleanupFailure);
            }
            throw exception;
        }
    }

    private static void replace(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}

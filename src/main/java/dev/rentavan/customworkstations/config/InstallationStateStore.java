/*
 * Keeps two installation values in the plugin's config.yml under the installation section and
 * migrates them from older marker files. load reads config.yml, merges in any marker files, saves
 * when something changed and then deletes the markers. It must run before either setter, because
 * both need the loaded configuration and otherwise throw IllegalStateException. The public methods
 * are synchronized because they share the one loaded YamlConfiguration, and each setter saves the
 * whole file at once.
 */
package dev.rentavan.customworkstations.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class InstallationStateStore {

    private static final String DEFAULT_CONTENT = "installation.default-content-installed";
    private static final String PROVIDER_PACK = "installation.provider-pack-version";
    private static final String LEGACY_DEFAULT_MARKER = "default-content-version.txt";
    private static final String LEGACY_PROVIDER_MARKER = "provider-packs/pack-version.txt";

    private final Path dataDirectory;
    private final Path configFile;
    private YamlConfiguration configuration;

    public InstallationStateStore(Path dataDirectory) {
        this.dataDirectory = Objects.requireNonNull(dataDirectory, "dataDirectory").toAbsolutePath().normalize();
        this.configFile = this.dataDirectory.resolve("config.yml");
    }

    /**
     * newConfiguration decides the flag only when there is neither a marker nor a saved boolean: a
     * fresh config.yml starts as not installed, while an older one without the key counts as
     * installed.
     */
    public synchronized State load(boolean newConfiguration) throws IOException {
        configuration = loadConfiguration();
        Path defaultMarker = dataDirectory.resolve(LEGACY_DEFAULT_MARKER);
        Path providerMarker = dataDirectory.resolve(LEGACY_PROVIDER_MARKER);
        boolean hasDefaultMarker = regularFileExists(defaultMarker, "Default content marker");
        boolean hasProviderMarker = regularFileExists(providerMarker, "Provider pack marker");
        boolean defaultContentInstalled;
        if (hasDefaultMarker) {
            defaultContentInstalled = true;
        } else if (configuration.isBoolean(DEFAULT_CONTENT)) {
            defaultContentInstalled = configuration.getBoolean(DEFAULT_CONTENT);
        } else {
            defaultContentInstalled = !newConfiguration;
        }
        // The saved version wins over the marker file; the marker is read only when the config
        // holds nothing usable, such as a missing key, blank text or 0.
        String providerPackVersion = stateVersion(configuration.get(PROVIDER_PACK));
        if (providerPackVersion == null && hasProviderMarker) {
            providerPackVersion = readVersion(providerMarker);
        }
        // Computed before the set calls below, so it compares the file's old values with the
        // resolved ones.
        boolean changed = !configuration.isBoolean(DEFAULT_CONTENT) || configuration.getBoolean(DEFAULT_CONTENT) != defaultContentInstalled
                || !Objects.equals(stateVersion(configuration.get(PROVIDER_PACK)), providerPackVersion);
        configuration.set(DEFAULT_CONTENT, defaultContentInstalled);
        // A missing version is stored as an empty string, which stateVersion reads back as none on
        // the next load.
        configuration.set(PROVIDER_PACK, providerPackVersion == null ? "" : providerPackVersion);
        if (configuration.getComments(DEFAULT_CONTENT).isEmpty()) {
            configuration.setComments(DEFAULT_CONTENT, List.of("Internal installation state. Don't change this."));
            changed = true;
        }
        // Saving happens before the markers are deleted, so if the write throws, the markers stay
        // and the migration runs again on the next load.
        if (changed || hasDefaultMarker || hasProviderMarker) {
            save();
        }
        if (hasDefaultMarker) {
            Files.delete(defaultMarker);
        }
        if (hasProviderMarker) {
            Files.delete(providerMarker);
        }
        return new State(defaultContentInstalled, Optional.ofNullable(providerPackVersion));
    }

    public synchronized void markDefaultContentInstalled() throws IOException {
        requireLoaded();
        configuration.set(DEFAULT_CONTENT, true);
        save();
    }

    public synchronized void setProviderPackVersion(String version) throws IOException {
        requireLoaded();
        String value = Objects.requireNonNull(version, "version").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Provider pack version must not be empty");
        }
        configuration.set(PROVIDER_PACK, value);
        save();
    }

    private YamlConfiguration loadConfiguration() throws IOException {
        YamlConfiguration loaded = new YamlConfiguration();
        loaded.options().parseComments(true);
        try {
            // A missing config.yml fails here with an IOException, since loading a file that does
            // not exist throws FileNotFoundException.
            loaded.load(configFile.toFile());
        } catch (InvalidConfigurationException exception) {
            throw new IOException("Could not parse installation state in " + configFile, exception);
        }
        return loaded;
    }

    private boolean regularFileExists(Path file, String label) throws IOException {
        // Links are not followed, so a symbolic link counts as present and is then rejected, along
        // with directories and other non-regular files.
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        if (Files.isSymbolicLink(file) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException(label + " must be a regular file: " + file);
        }
        return true;
    }

    private String readVersion(Path file) throws IOException {
        String version = Files.readString(file, StandardCharsets.UTF_8).trim();
        return version.isEmpty() ? null : version;
    }

    /**
     * YAML may read an unquoted version as a number, so numbers are accepted and turned into text:
     * 2 becomes "2" and 1.5 becomes "1.5", while lists, sections and booleans throw.
     */
    private String stateVersion(Object value) throws IOException {
        if (value == null) {
            return null;
        }
        if (!(value instanceof String) && !(value instanceof Number)) {
            throw new IOException(PROVIDER_PACK + " must be a version string");
        }
        String version = value.toString().trim();
        // Empty text and "0" both mean that no version is recorded.
        return version.isEmpty() || version.equals("0") ? null : version;
    }

    private void save() throws IOException {
        YamlDefaultsUpdater.write(configFile, configuration);
    }

    private void requireLoaded() {
        if (configuration == null) {
            throw new IllegalStateException("Installation state has not been loaded");
        }
    }

    /**
     * Result of load: the resolved default-content flag and the provider pack version, which is
     * empty when none is known.
     */
    public record State(boolean defaultContentInstalled, Optional<String> providerPackVersion) {

        public State {
            providerPackVersion = Objects.requireNonNull(providerPackVersion, "providerPackVersion");
        }
    }
}

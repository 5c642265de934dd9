/*
 * Holds the validated settings from the main configuration file. The constructor rejects a null
 * language or pack provider.
 */
package dev.rentavan.customworkstations.config;

import java.util.Objects;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Immutable runtime settings owned by the plugin's main configuration file.
 */
public record MainConfig(
        boolean debug,
        long openCooldownMillis,
        double maxUseDistance,
        int tagPreviewIntervalTicks,
        String language,
        PackProviderSelection packProvider) {
    public MainConfig {
        Objects.requireNonNull(language, "language");
        Objects.requireNonNull(packProvider, "packProvider");
    }

    /**
     * Expects a file that MainConfigValidator has already accepted, with bundled defaults
     * attached. orElseThrow fails on an unknown pack-provider, which validation would have
     * reported first. "en_US" and "auto" apply only when no value is found even among the
     * defaults.
     */
    static MainConfig from(FileConfiguration source) {
        return new MainConfig(
                source.getBoolean("debug"),
                source.getLong("menu.open-cooldown-millis"),
                source.getDouble("menu.max-use-distance"),
                source.getInt("menu.tag-preview.interval-ticks"),
                source.getString("language", "en_US"),
                PackProviderSelection.fromConfig(source.getString("pack-provider", "auto"))
                        .orElseThrow());
    }
}

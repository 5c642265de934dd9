/*
 * Lists every provider the configuration can name, each with its config id, an optional Bukkit
 * plugin name and whether it can supply resource packs. IMPORTED and VANILLA have no plugin name
 * and are not pack providers.
 */
package dev.rentavan.customworkstations.config;

import java.util.Locale;
import java.util.Optional;

/**
 * Stable provider identifiers used by every configuration surface.
 */
public enum ProviderId {
    /**
     * The flag set here drives PackProviderSelection, which accepts only these four as explicit
     * choices.
     */
    ITEMSADDER("itemsadder", "ItemsAdder", true),
    NEXO("nexo", "Nexo", true),
    ORAXEN("oraxen", "Oraxen", true),
    CRAFTENGINE("craftengine", "CraftEngine", true),
    IMPORTED("imported", null, false),
    VANILLA("vanilla", null, false);

    private final String configId;
    private final String pluginName;
    private final boolean packProvider;

    ProviderId(String configId, String pluginName, boolean packProvider) {
        this.configId = configId;
        this.pluginName = pluginName;
        this.packProvider = packProvider;
    }

    public String configId() {
        return configId;
    }

    /** The Bukkit plugin name for the four pack/item providers. */
    public Optional<String> pluginName() {
        return Optional.ofNullable(pluginName);
    }

    public boolean isPackProvider() {
        return packProvider;
    }

    /**
     * Parses a provider identifier case-insensitively, ignoring '_' and '-' separators.
     */
    public static Optional<ProviderId> fromConfig(String value) {
        if (value == null) {
            return Optional.empty();
        }
        // No trimming is done; "Items_Adder" and "ITEMS-ADDER" both normalise to "itemsadder", but
        // " nexo " does not match.
        String normalized = value.toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "");
        for (ProviderId provider : values()) {
            if (provider.configId.replace("_", "").equals(normalized)) {
                return Optional.of(provider);
            }
        }
        return Optional.empty();
    }
}

/*
 * Lists the sources that can act as workstation triggers. Each has the id used in configuration,
 * the plugin it depends on, if any, and the trigger types it supports. It converts to and from
 * ProviderId for the providers that also supply items, and it parses configured names leniently.
 */
package dev.rentavan.customworkstations.config;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

public enum TriggerProviderId {

    /**
     * Vanilla has no plugin name, so pluginName() returns empty, and it supports only item
     * triggers.
     */
    VANILLA("vanilla", null, TriggerType.ITEM),
    ITEMSADDER("itemsadder", "ItemsAdder", TriggerType.BLOCK, TriggerType.FURNITURE, TriggerType.ENTITY, TriggerType.ITEM),
    NEXO("nexo", "Nexo", TriggerType.BLOCK, TriggerType.FURNITURE, TriggerType.ITEM),
    ORAXEN("oraxen", "Oraxen", TriggerType.BLOCK, TriggerType.FURNITURE, TriggerType.ITEM),
    CRAFTENGINE("craftengine", "CraftEngine", TriggerType.BLOCK, TriggerType.FURNITURE, TriggerType.ITEM),
    /**
     * The model providers support only entity triggers and have no matching item provider.
     */
    MODELENGINE("modelengine", "ModelEngine", TriggerType.ENTITY),
    BETTERMODEL("bettermodel", "BetterModel", TriggerType.ENTITY);

    private final String configId;
    private final String pluginName;
    private final Set<TriggerType> supportedTypes;

    TriggerProviderId(String configId, String pluginName, TriggerType... supportedTypes) {
        this.configId = configId;
        this.pluginName = pluginName;
        this.supportedTypes = Set.of(supportedTypes);
    }

    public String configId() {
        return configId;
    }

    public Optional<String> pluginName() {
        return Optional.ofNullable(pluginName);
    }

    public Set<TriggerType> supportedTypes() {
        return supportedTypes;
    }

    public boolean supports(TriggerType type) {
        return supportedTypes.contains(type);
    }

    public Optional<ProviderId> itemProvider() {
        return switch (this) {
            case VANILLA -> Optional.of(ProviderId.VANILLA);
            case ITEMSADDER -> Optional.of(ProviderId.ITEMSADDER);
            case NEXO -> Optional.of(ProviderId.NEXO);
            case ORAXEN -> Optional.of(ProviderId.ORAXEN);
            case CRAFTENGINE -> Optional.of(ProviderId.CRAFTENGINE);
            // ModelEngine and BetterModel supply no items, so they map to an empty result.
            case MODELENGINE, BETTERMODEL -> Optional.empty();
        };
    }

    public static TriggerProviderId fromItemProvider(ProviderId provider) {
        return switch (provider) {
            case VANILLA -> VANILLA;
            case ITEMSADDER -> ITEMSADDER;
            case NEXO -> NEXO;
            case ORAXEN -> ORAXEN;
            case CRAFTENGINE -> CRAFTENGINE;
            // IMPORTED is the only item provider with no trigger counterpart, and it throws
            // instead of returning an empty result.
            case IMPORTED -> throw new IllegalArgumentException("Imported items cannot be used as trigger providers");
        };
    }

    public static Optional<TriggerProviderId> fromConfig(String value) {
        if (value == null) {
            return Optional.empty();
        }
        // Trims, lowercases and drops underscores and hyphens, so ' Model-Engine ' and
        // 'craft_engine' match MODELENGINE and CRAFTENGINE. Null input and unmatched names give an
        // empty result.
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
        for (TriggerProviderId provider : values()) {
            if (provider.configId.replace("_", "").equals(normalized)) {
                return Optional.of(provider);
            }
        }
        return Optional.empty();
    }
}

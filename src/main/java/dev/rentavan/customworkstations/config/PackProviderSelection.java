/*
 * Pairs the auto flag with an optional provider under the rule that exactly one is set, and a set
 * provider must be a pack provider. fromConfig maps "auto" to automatic detection and any other
 * accepted name to an explicit choice.
 */
package dev.rentavan.customworkstations.config;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * The setup plugin selected as pack provider.
 */
public record PackProviderSelection(boolean automatic, ProviderId provider) {
    public PackProviderSelection {
        // Rejects both auto with a provider and neither; for example (false, null) throws.
        if (automatic == (provider != null)) {
            throw new IllegalArgumentException("Select either auto or one explicit pack provider");
        }
        if (provider != null && !provider.isPackProvider()) {
            throw new IllegalArgumentException(
                    "Provider '" + provider.configId() + "' is not a pack provider");
        }
    }

    public static PackProviderSelection autoDetect() {
        return new PackProviderSelection(true, null);
    }

    public static PackProviderSelection explicit(ProviderId provider) {
        return new PackProviderSelection(false, Objects.requireNonNull(provider, "provider"));
    }

    /** Parses {@code auto} or one of the concrete pack-provider configuration values. */
    public static Optional<PackProviderSelection> fromConfig(String value) {
        if (value == null) {
            return Optional.empty();
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("auto")) {
            return Optional.of(autoDetect());
        }
        // "vanilla" resolves to a ProviderId but is filtered out because it is not a pack
        // provider, so it yields an empty Optional.
        return ProviderId.fromConfig(normalized)
                .filter(ProviderId::isPackProvider)
                .map(PackProviderSelection::explicit);
    }
}

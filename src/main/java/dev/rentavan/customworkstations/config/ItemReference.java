/*
 * Parses an item id from the configuration into its parts: an optional provider prefix, the id
 * that provider uses and an optional CustomModelData number. parse performs the syntax checks and
 * records only a provider that was written explicitly. provider() otherwise fills in the caller's
 * default, and canonicalKey uses that owner to build a provider-qualified key for comparing ids.
 */
package dev.rentavan.customworkstations.config;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

public record ItemReference(
        String configuredId,
        ProviderId providerOverride,
        String providerItemId,
        Integer customModelData) implements IngredientReference {

    /**
     * An optional namespace without '/', then at most one ':' and a path that may contain '/'; for
     * example 'stone' and 'ns:dir/item' match, but 'a:b:c' does not.
     */
    private static final Pattern ITEM_ID = Pattern.compile("[a-z0-9_.-]+(?::[a-z0-9_./-]+)?");

    public ItemReference {
        Objects.requireNonNull(configuredId, "configuredId");
        Objects.requireNonNull(providerItemId, "providerItemId");
        if (configuredId.isBlank() || providerItemId.isBlank()) {
            throw new IllegalArgumentException("Item id must not be blank");
        }
        // Also enforced here for records built without parse: CustomModelData needs an explicit
        // vanilla provider and a non-negative number.
        if (customModelData != null && (providerOverride != ProviderId.VANILLA || customModelData < 0)) {
            throw new IllegalArgumentException("CustomModelData requires a vanilla material and a zero or positive id");
        }
    }

    public static ItemReference parse(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("must be a non-empty item id");
        }
        String configured = value.trim();
        if (!configured.equals(configured.toLowerCase(Locale.ROOT)) || configured.contains(" ")) {
            throw new IllegalArgumentException("must use a lowercase item id without spaces");
        }

        String base = configured;
        Integer customModelData = null;
        // The last '@' splits off the model number: 'minecraft:stone@7' gives base
        // 'minecraft:stone' and 7, while 'minecraft:stone@' and 'minecraft:stone@x' are rejected.
        int modelSeparator = configured.lastIndexOf('@');
        if (modelSeparator >= 0) {
            base = configured.substring(0, modelSeparator);
            String modelValue = configured.substring(modelSeparator + 1);
            if (modelValue.isEmpty() || !modelValue.chars().allMatch(Character::isDigit)) {
                throw new IllegalArgumentException("CustomModelData must be a zero or positive integer after '@'");
            }
            // Even when it holds only digits, the value can overflow an int, for example
            // 99999999999.
            try {
                customModelData = Integer.valueOf(modelValue);
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("CustomModelData is too large", exception);
            }
        }

        ProviderId provider = null;
        String providerItemId = base;
        // The minecraft prefix stays in providerItemId, unlike the other provider prefixes, which
        // are stripped.
        if (base.startsWith("minecraft:")) {
            provider = ProviderId.VANILLA;
        } else if (base.startsWith(ProviderId.IMPORTED.configId() + ":")) {
            provider = ProviderId.IMPORTED;
            providerItemId = base.substring(ProviderId.IMPORTED.configId().length() + 1);
        } else {
            // Only pack providers are tried, in the order values() returns them, and the first
            // whose prefix matches wins; with no match provider stays null and the default applies
            // later.
            for (ProviderId candidate : ProviderId.values()) {
                if (!candidate.isPackProvider()) {
                    continue;
                }
                String prefix = candidate.configId() + ":";
                if (base.startsWith(prefix)) {
                    provider = candidate;
                    providerItemId = base.substring(prefix.length());
                    if (providerItemId.isBlank()) {
                        throw new IllegalArgumentException("explicit provider prefix requires an item id");
                    }
                    break;
                }
            }
        }

        if (!ITEM_ID.matcher(providerItemId).matches()) {
            throw new IllegalArgumentException(
                    "must contain at most one namespace separator and valid lowercase characters");
        }
        // After stripping, an explicit non-vanilla provider still needs a namespace, so
        // '<provider>:ns:item' passes but '<provider>:item' does not.
        if (provider != null && provider != ProviderId.VANILLA && !providerItemId.contains(":")) {
            throw new IllegalArgumentException(
                    "custom item ids must use '<namespace>:<id>'; explicit provider references use '<provider>:<namespace>:<id>'");
        }
        if (customModelData != null && provider != ProviderId.VANILLA) {
            throw new IllegalArgumentException("CustomModelData syntax is only valid for minecraft items");
        }
        return new ItemReference(configured, provider, providerItemId, customModelData);
    }

    /**
     * Throws NullPointerException only when no prefix was written and the default is null.
     */
    public ProviderId provider(ProviderId defaultProvider) {
        return providerOverride == null ? Objects.requireNonNull(defaultProvider, "defaultProvider") : providerOverride;
    }

    public String runtimeId() {
        return customModelData == null ? providerItemId : providerItemId + "@" + customModelData;
    }

    /**
     * Applies the namespace rule to unprefixed ids once the default provider is known: 'item' is
     * accepted for vanilla but rejected for any other provider.
     */
    public void validateFor(ProviderId defaultProvider) {
        ProviderId owner = provider(defaultProvider);
        if (owner != ProviderId.VANILLA && !providerItemId.contains(":")) {
            throw new IllegalArgumentException(
                    "custom item ids must use '<namespace>:<id>'; explicit provider references use '<provider>:<namespace>:<id>'");
        }
    }

    @Override
    public String canonicalKey(ProviderId defaultProvider) {
        validateFor(defaultProvider);
        ProviderId owner = provider(defaultProvider);
        String runtime = runtimeId();
        // Vanilla ids without a namespace get 'minecraft:', so 'stone' and 'minecraft:stone' give
        // the same key: the vanilla config id followed by ':minecraft:stone'.
        if (owner == ProviderId.VANILLA && !runtime.contains(":")) {
            runtime = "minecraft:" + runtime;
        }
        return owner.configId() + ":" + runtime;
    }
}

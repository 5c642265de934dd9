/*
 * Records whether a provider owns an item and, if so, the item's optional id.
 */
package dev.rentavan.customworkstations.provider;

import java.util.Objects;
import java.util.Optional;

public record ProviderItemIdentity(boolean owned, Optional<String> itemId) {

    public ProviderItemIdentity {
        // itemId must itself be non-null; use Optional.empty() for no id.
        Objects.requireNonNull(itemId, "itemId");
        // An owned item may still lack an id, but an unowned one must never carry one.
        if (!owned && itemId.isPresent()) {
            throw new IllegalArgumentException("An unowned item cannot have a provider id");
        }
    }

    public static ProviderItemIdentity notOwned() {
        return new ProviderItemIdentity(false, Optional.empty());
    }

    public static ProviderItemIdentity owned(Optional<String> itemId) {
        return new ProviderItemIdentity(true, itemId);
    }
}

package dev.rentavan.customworkstations.api.v1;

import java.util.Objects;
import java.util.Optional;

/**
 * Immutable information about one configured workstation machine.
 *
 * @param id machine identifier
 * @param displayName MiniMessage display name
 * @param provider item provider ID the machine's items resolve through
 * @param permission required permission, if any
 * @param recipeCount number of loaded recipes
 */
public record MachineInfo(
        String id,
        String displayName,
        String provider,
        Optional<String> permission,
        int recipeCount) {
    public MachineInfo {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(provider, "provider");
        permission = permission == null ? Optional.empty() : permission;
    }
}

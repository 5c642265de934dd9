/*
 * Derives the provider and item id behind a workstation trigger, used by MachineItemService when a
 * machine has no placement. Entity triggers and providers without an item provider give empty.
 */
package dev.rentavan.customworkstations.machine;

import dev.rentavan.customworkstations.config.MachineDefinition;
import dev.rentavan.customworkstations.config.MachineTrigger;
import dev.rentavan.customworkstations.config.ProviderId;
import dev.rentavan.customworkstations.config.TriggerType;

import java.util.Objects;
import java.util.Optional;

/** Resolves the optional item linked to a non-entity workstation trigger. */
public record MachineItemSource(ProviderId provider, String itemId) {
  public MachineItemSource {
    Objects.requireNonNull(provider, "provider");
    Objects.requireNonNull(itemId, "itemId");
    // Empty or whitespace ids are rejected here, so any present source has a usable id.
    if (itemId.isBlank()) throw new IllegalArgumentException("Machine item id must not be blank");
  }

  public static Optional<MachineItemSource> from(MachineDefinition machine) {
    Objects.requireNonNull(machine, "machine");
    MachineTrigger trigger = machine.trigger();
    if (trigger.type() == TriggerType.ENTITY) return Optional.empty();
    // The trigger id doubles as the provider's item id.
    return trigger.provider()
        .itemProvider()
        .map(provider -> new MachineItemSource(provider, trigger.id()));
  }
}

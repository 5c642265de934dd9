/*
 * Builds an immutable lookup from each machine's trigger to its machine id, plus the set of item
 * providers that ITEM triggers use. It is built once from the definitions map, and resolve answers
 * later key lookups.
 */
package dev.rentavan.customworkstations.machine;

import dev.rentavan.customworkstations.config.MachineDefinition;
import dev.rentavan.customworkstations.config.MachineTrigger;
import dev.rentavan.customworkstations.config.ProviderId;
import dev.rentavan.customworkstations.config.TriggerType;
import dev.rentavan.customworkstations.trigger.TriggerKey;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class TriggerIndex {
  private final Map<MachineTrigger, String> machines;
  private final Set<ProviderId> itemProviders;

  private TriggerIndex(Map<MachineTrigger, String> machines, Set<ProviderId> itemProviders) {
    this.machines = Map.copyOf(machines);
    this.itemProviders = Set.copyOf(itemProviders);
  }

  static TriggerIndex from(Map<String, MachineDefinition> definitions) {
    Map<MachineTrigger, String> indexed = new HashMap<>();
    Set<ProviderId> itemProviders = EnumSet.noneOf(ProviderId.class);
    definitions.values().forEach(machine -> {
      MachineTrigger trigger = machine.trigger();
      // If two machines share one trigger, the later one in iteration order replaces the earlier
      // one.
      indexed.put(trigger, machine.id());
      if (trigger.type() == TriggerType.ITEM) {
        // Only ITEM triggers add to the set, so block triggers from an item provider do not add
        // it.
        trigger.provider().itemProvider().ifPresent(itemProviders::add);
      }
    });
    return new TriggerIndex(indexed, itemProviders);
  }

  static TriggerIndex empty() { return new TriggerIndex(Map.of(), Set.of()); }

  String resolve(TriggerKey key) {
    // Rebuilds a MachineTrigger from the key's parts and relies on its equality; returns null when
    // no machine matches.
    return machines.get(new MachineTrigger(key.type(), key.provider(), key.id()));
  }

  Set<ProviderId> itemProviders() { return itemProviders; }
}

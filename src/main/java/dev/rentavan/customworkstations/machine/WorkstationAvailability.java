/*
 * Each provider's latest report replaces its previous set, and a machine counts as available only
 * while no provider lists it.
 */
package dev.rentavan.customworkstations.machine;

import dev.rentavan.customworkstations.config.ProviderId;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Thread-safe record of the machines each provider currently marks as unavailable. */
public final class WorkstationAvailability {
  private final Map<ProviderId, Set<String>> unavailableByProvider = new ConcurrentHashMap<>();

  public void reset() { unavailableByProvider.clear(); }

  public void replace(ProviderId provider, Set<String> machineIds) {
    // An empty report drops the provider's entry, so allAvailable can turn true again.
    if (machineIds.isEmpty()) unavailableByProvider.remove(provider);
    else unavailableByProvider.put(provider, Set.copyOf(machineIds));
  }

  public boolean available(String machineId) {
    return unavailableByProvider.values().stream().noneMatch(ids -> ids.contains(machineId));
  }

  public boolean allAvailable() { return unavailableByProvider.isEmpty(); }
}

/*
 * Removes machines whose trigger conflicts with that of a machine seen earlier in map order, and
 * reports each removal. Machines are grouped by trigger provider and trigger id, and conflictsWith
 * compares only machines within the same group.
 */
package dev.rentavan.customworkstations.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rejects machines whose trigger conflicts with one of an earlier machine.
 */
final class MachineDuplicateValidator {

    private MachineDuplicateValidator() {
    }

    static void rejectTriggerDuplicates(
            Map<String, MachineDefinition> machines,
            List<ConfigurationProblem> problems) {
        Map<ProviderIdentity, List<MachineDefinition>> identities = new LinkedHashMap<>();
        // Iterates over a copy because rejected machines are removed from the map during the loop.
        for (MachineDefinition machine : new ArrayList<>(machines.values())) {
            MachineTrigger trigger = machine.trigger();
            ProviderIdentity key = new ProviderIdentity(trigger.provider(), trigger.id());
            // Within a group, the first kept machine that conflicts wins: if a.yml and b.yml hold
            // conflicting triggers, b's machine is removed. Only kept machines are added to the
            // group, so a rejected machine never blocks later ones.
            List<MachineDefinition> candidates = identities.computeIfAbsent(key, ignored -> new ArrayList<>());
            MachineDefinition existing = candidates.stream()
                    .filter(candidate -> candidate.trigger().conflictsWith(trigger))
                    .findFirst()
                    .orElse(null);
            if (existing == null) {
                candidates.add(machine);
            } else {
                problems.add(new ConfigurationProblem(
                        machine.source(),
                        "trigger.id",
                        "duplicates " + triggerDescription(trigger) + " already used by workstation '"
                                + existing.id() + "'"));
                machines.remove(machine.id());
            }
        }
    }

    private static String triggerDescription(MachineTrigger trigger) {
        return trigger.type().configId() + " trigger '"
                + trigger.provider().configId() + ":" + trigger.id() + "'";
    }

    private record ProviderIdentity(TriggerProviderId provider, String triggerId) {
    }
}

/*
 * Carries the outcome of one load: the surviving machines and their layouts, the ids declared in
 * files, the collected problems and whether every file could be read. The canonical constructor
 * takes ordered, unmodifiable copies, so later changes to the loader's collections do not show
 * through. The shorter constructors default the declared ids to the machine ids and complete to
 * true.
 */
package dev.rentavan.customworkstations.config;

import dev.rentavan.customworkstations.config.layout.Layout;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Result of loading all machine files.
 */
public record MachineLoadResult(
        Map<String, MachineDefinition> machines,
        Map<String, Layout> layouts,
        Set<String> declaredMachineIds,
        List<ConfigurationProblem> problems,
        boolean complete
) {

    public MachineLoadResult {
        // LinkedHashMap and LinkedHashSet copies keep the caller's iteration order, which for the
        // loader is file-name order.
        machines = Collections.unmodifiableMap(new LinkedHashMap<>(machines));
        layouts = Collections.unmodifiableMap(new LinkedHashMap<>(layouts));
        declaredMachineIds = Collections.unmodifiableSet(new LinkedHashSet<>(declaredMachineIds));
        // List.copyOf also throws if any problem is null.
        problems = List.copyOf(problems);
    }

    public MachineLoadResult(
            Map<String, MachineDefinition> machines,
            Map<String, Layout> layouts,
            Set<String> declaredMachineIds,
            List<ConfigurationProblem> problems) {
        this(machines, layouts, declaredMachineIds, problems, true);
    }

    public MachineLoadResult(
            Map<String, MachineDefinition> machines,
            Map<String, Layout> layouts,
            List<ConfigurationProblem> problems,
            boolean complete) {
        this(machines, layouts, machines.keySet(), problems, complete);
    }

    public MachineLoadResult(
            Map<String, MachineDefinition> machines,
            Map<String, Layout> layouts,
            List<ConfigurationProblem> problems) {
        this(machines, layouts, machines.keySet(), problems, true);
    }

    public MachineLoadResult(Map<String, MachineDefinition> machines, List<ConfigurationProblem> problems) {
        this(machines, Map.of(), machines.keySet(), problems, true);
    }

}

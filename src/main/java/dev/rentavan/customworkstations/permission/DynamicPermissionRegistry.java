/*
 * Derives a set of permission nodes from the machine definitions (use, search, per search view,
 * recipe view and craft at machine, recipe-group and output level) and keeps Bukkit's registered
 * permissions in step with that set. replace builds the desired node-to-description map, adds the
 * missing nodes, rolls those back if adding fails, then drops stale nodes and records which node
 * objects this registry owns. Ownership is checked by object identity against what the plugin
 * manager currently holds, so nodes registered elsewhere are neither removed nor claimed. Both
 * public methods synchronize on the instance and share the registered map.
 */
package dev.rentavan.customworkstations.permission;

import dev.rentavan.customworkstations.config.MachineDefinition;
import dev.rentavan.customworkstations.config.OutputDefinition;
import dev.rentavan.customworkstations.config.RecipeDefinition;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;

/**
 * Registers the per-machine permission nodes with Bukkit and replaces them as whole snapshots.
 */
public final class DynamicPermissionRegistry {

    private final PluginManager pluginManager;
    /**
     * Node name to the exact Permission object this registry added and still owns.
     */
    private final Map<String, Permission> registered = new LinkedHashMap<>();

    /** @param pluginManager Bukkit plugin manager used to add and remove permissions */
    public DynamicPermissionRegistry(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /** Makes the permission tree derived from {@code machines} the complete registered snapshot. */
    public synchronized void replace(Iterable<MachineDefinition> machines) {
        // Identical node strings from different machines or recipes collapse into one entry: the
        // last description wins while the first insertion position is kept.
        Map<String, String> desired = new LinkedHashMap<>();
        for (MachineDefinition machine : machines) {
            desired.put(PermissionNodes.machineUse(machine), "Allows using workstation '" + machine.id() + "'.");
            desired.put(PermissionNodes.recipeViewMachine(machine),
                    "Allows viewing recipes in workstation '" + machine.id() + "'.");
            desired.put(PermissionNodes.recipeCraftMachine(machine),
                    "Allows crafting recipes in workstation '" + machine.id() + "'.");
            desired.put(PermissionNodes.searchMachine(machine),
                    "Allows using search in workstation '" + machine.id() + "'.");
            for (PermissionNodes.SearchView view : PermissionNodes.SearchView.values()) {
                desired.put(PermissionNodes.searchView(machine, view),
                        "Allows using " + view.id() + " search in workstation '" + machine.id() + "'.");
            }
            for (RecipeDefinition recipe : machine.recipes()) {
                desired.put(PermissionNodes.recipeViewGroup(machine, recipe),
                        "Allows viewing recipe group '" + machine.id() + "/" + recipe.id() + "'.");
                desired.put(PermissionNodes.recipeCraftGroup(machine, recipe),
                        "Allows crafting recipe group '" + machine.id() + "/" + recipe.id() + "'.");
                for (OutputDefinition output : recipe.outputs()) {
                    desired.put(PermissionNodes.recipeViewOutput(machine, recipe, output),
                            "Allows viewing recipe output '" + machine.id() + '/' + recipe.id() + '/'
                                    + output.itemId() + "'.");
                    desired.put(PermissionNodes.recipeCraftOutput(machine, recipe, output),
                            "Allows crafting recipe output '" + machine.id() + '/' + recipe.id() + '/'
                                    + output.itemId() + "'.");
                }
            }
        }

        Map<String, Permission> added = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, String> entry : desired.entrySet()) {
                String node = entry.getKey();
                // Any node already present is skipped, whether it is this registry's from an
                // earlier call or another plugin's, so its description and default are not
                // refreshed and it is not put in added.
                if (pluginManager.getPermission(node) != null) {
                    continue;
                }
                // PermissionDefault.TRUE grants each new node to every player unless something
                // else denies it.
                Permission permission = new Permission(node, entry.getValue(), PermissionDefault.TRUE);
                pluginManager.addPermission(permission);
                added.put(node, permission);
            }
        } catch (RuntimeException | LinkageError failure) {
            try {
                // Only nodes added in this call are undone; registered has not been touched yet.
                removeOwned(added);
            } catch (RuntimeException | LinkageError rollbackFailure) {
                // The rollback error is attached as suppressed so the original add failure is what
                // the caller sees.
                failure.addSuppressed(rollbackFailure);
            }
            throw failure;
        }

        // Stale nodes are removed only after every new node has been added; a failed add phase
        // rolls back and leaves the previous snapshot untouched.
        Map<String, Permission> next = new LinkedHashMap<>();
        for (Map.Entry<String, Permission> entry : registered.entrySet()) {
            // For example, a machine dropped from the config has no nodes in desired, so each of
            // its old nodes is removed here if Bukkit still holds this registry's object.
            if (!desired.containsKey(entry.getKey())) {
                removeOwned(entry.getKey(), entry.getValue());
            }
        }
        for (String node : desired.keySet()) {
            Permission addedPermission = added.get(node);
            if (addedPermission != null) {
                next.put(node, addedPermission);
                continue;
            }
            // Keep an old permission only while Bukkit still holds this registry's own object;
            // a node registered by someone else is never claimed.
            Permission previous = registered.get(node);
            // A desired node that was skipped as pre-existing and not in registered is left
            // untracked, so later calls never remove it.
            if (previous != null && pluginManager.getPermission(node) == previous) {
                next.put(node, previous);
            }
        }
        // registered is swapped only at the end, so a failure earlier leaves it as it was.
        registered.clear();
        registered.putAll(next);
    }

    /** Removes only permission objects currently owned by this registry. */
    public synchronized void clear() {
        removeOwned(registered);
        registered.clear();
    }

    private void removeOwned(Map<String, Permission> permissions) {
        for (Map.Entry<String, Permission> entry : permissions.entrySet()) {
            removeOwned(entry.getKey(), entry.getValue());
        }
    }

    private void removeOwned(String node, Permission permission) {
        // The identity check keeps this from removing a node of the same name that another plugin
        // registered after this one's was replaced or removed.
        if (pluginManager.getPermission(node) == permission) {
            pluginManager.removePermission(permission);
        }
    }
}

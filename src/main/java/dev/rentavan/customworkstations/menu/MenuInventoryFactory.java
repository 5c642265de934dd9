/*
 * Creates menu inventories owned by a WorkstationInventoryHolder that carries the session id.
 * initial builds the first inventory from the machine, layout and view before any session object
 * is passed in. replacement rebuilds one from an existing session's id, layout size and rendered
 * title.
 */
package dev.rentavan.customworkstations.menu;

import dev.rentavan.customworkstations.config.MachineDefinition;
import dev.rentavan.customworkstations.config.layout.Layout;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;

final class MenuInventoryFactory {

    private final MenuTitleRenderer titles;

    MenuInventoryFactory(MenuTitleRenderer titles) {
        this.titles = titles;
    }

    Inventory initial(UUID sessionId, MachineDefinition machine, Layout layout, MenuView view, String ingredientId) {
        Component title = titles.render(machine, view, ingredientId);
        return create(sessionId, layout.size(), title);
    }

    Inventory replacement(WorkstationSession session) {
        return create(session.id(), session.layout().size(), titles.render(session));
    }

    private Inventory create(UUID sessionId, int size, Component title) {
        WorkstationInventoryHolder holder = new WorkstationInventoryHolder(sessionId);
        Inventory inventory = Bukkit.createInventory(holder, size, title);
        // The holder is created before the inventory and bound to it afterwards, because
        // createInventory needs the holder and the holder needs the result.
        holder.bind(inventory);
        return inventory;
    }
}

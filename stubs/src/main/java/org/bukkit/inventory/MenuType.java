// Stand-in for the Paper 1.21 API type org.bukkit.inventory.MenuType (not Paper's code): only what the plug-in calls.
package org.bukkit.inventory;

import dev.rentavan.standin.StandInWorlds;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.view.AnvilView;

/** Menu kinds that can create views. */
public interface MenuType {
    /** The anvil; delegates to the stand-in world. */
    Typed<AnvilView> ANVIL = StandInWorlds::createAnvil;

    /** A menu type creating views of type V. */
    @FunctionalInterface
    interface Typed<V extends InventoryView> extends MenuType {
        V create(HumanEntity player, Component title);
    }
}

/*
 * Turns an anvil menu into a text search box for a workstation session. create opens an anvil
 * titled for the session, puts in a provider-built input item whose name holds the current query,
 * and empties the result slot. prepare and restoreInput empty the result again on later anvil
 * updates, and query reads the typed rename text back through SearchText. Each of these paths
 * calls disableVanillaTransaction on the view.
 */
package dev.rentavan.customworkstations.menu;

import dev.rentavan.customworkstations.provider.ProviderItemException;
import dev.rentavan.customworkstations.provider.ProviderRegistry;

import io.papermc.paper.datacomponent.DataComponentTypes;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.view.AnvilView;

final class SearchInventoryFactory {

    static final int RESULT_SLOT = 2;
    static final int INPUT_SLOT = 0;

    private static final int NO_REPAIR_COST = -1;

    private final MenuTitleRenderer titles;
    private final ProviderRegistry providers;

    SearchInventoryFactory(MenuTitleRenderer titles, ProviderRegistry providers) {
        this.titles = titles;
        this.providers = providers;
    }

    AnvilView create(Player player, WorkstationSession session) throws ProviderItemException {
        AnvilView view = MenuType.ANVIL.create(player, titles.search(session));
        disableVanillaTransaction(view);
        AnvilInventory inventory = view.getTopInventory();
        inventory.setFirstItem(inputItem(session, session.searchQuery()));
        inventory.setResult(null);
        disableVanillaTransaction(view);
        return view;
    }

    void prepare(PrepareAnvilEvent event) {
        AnvilView view = event.getView();
        // Clearing the result on each prepare keeps the output slot empty, so the typed text is
        // only read through query and never offered as a result item.
        event.setResult(null);
        disableVanillaTransaction(view);
    }

    String query(AnvilView view) {
        return SearchText.cleanQuery(view.getRenameText());
    }

    void restoreInput(AnvilView view, WorkstationSession session, String query)
            throws ProviderItemException {
        view.getTopInventory().setFirstItem(inputItem(session, query));
        view.getTopInventory().setResult(null);
        disableVanillaTransaction(view);
    }

    /**
     * Builds one item from the session machine's provider; a ProviderItemException from the
     * registry passes up to create and restoreInput.
     */
    private ItemStack inputItem(WorkstationSession session, String query) throws ProviderItemException {
        ItemStack item = providers.createItem(
                session.machine().provider(),
                session.machine().search().inputItem(),
                1);
        ItemMeta meta = item.getItemMeta();
        // An empty query gives Component.empty(), so the rename field starts blank.
        meta.displayName(query.isEmpty() ? Component.empty() : Component.text(query));
        meta.setHideTooltip(true);
        item.setItemMeta(meta);
        // Enchantments are removed and the glint is forced off, so the input item never looks
        // enchanted.
        item.unsetData(DataComponentTypes.ENCHANTMENTS);
        item.unsetData(DataComponentTypes.STORED_ENCHANTMENTS);
        item.setData(DataComponentTypes.ENCHANTMENT_GLINT_OVERRIDE, false);
        return item;
    }

    static void disableVanillaTransaction(AnvilView view) {
        view.setRepairItemCountCost(0);
        view.setRepairCost(NO_REPAIR_COST);
    }
}

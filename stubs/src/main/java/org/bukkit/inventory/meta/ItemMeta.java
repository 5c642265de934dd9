// Stand-in for the Paper 1.21 API type org.bukkit.inventory.meta.ItemMeta (not Paper's code): only what the plug-in calls.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;

/** An item's metadata; {@code ItemStack.getItemMeta()} hands out copies. */
public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    Component displayName();

    void displayName(Component name);

    boolean hasItemName();

    Component itemName();

    void itemName(Component name);

    boolean hasLore();

    List<Component> lore();

    void lore(List<? extends Component> lore);

    boolean hasCustomModelData();

    /** The first float of the custom model data component, as an int. */
    int getCustomModelData();

    /** Sets the component to the single float {@code data}; null removes it. */
    void setCustomModelData(Integer data);

    CustomModelDataComponent getCustomModelDataComponent();

    void setCustomModelDataComponent(CustomModelDataComponent component);

    boolean hasItemModel();

    NamespacedKey getItemModel();

    void setItemModel(NamespacedKey model);

    boolean hasTooltipStyle();

    NamespacedKey getTooltipStyle();

    void setTooltipStyle(NamespacedKey style);

    boolean isHideTooltip();

    void setHideTooltip(boolean hide);

    boolean hasEnchantmentGlintOverride();

    Boolean getEnchantmentGlintOverride();

    void setEnchantmentGlintOverride(Boolean override);

    PersistentDataContainer getPersistentDataContainer();
}

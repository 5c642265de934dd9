// Stand-in for the server's ItemMeta implementation (not Paper's code): only what the plug-in and the stand-in server need.
package dev.rentavan.standin.item;

import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

/** Item metadata; equal by content. */
public final class StandInItemMeta implements ItemMeta {
    Component displayName;
    Component itemName;
    List<Component> lore;
    StandInCustomModelData customModelData;
    NamespacedKey itemModel;
    NamespacedKey tooltipStyle;
    boolean hideTooltip;
    Boolean glintOverride;
    StandInDataContainer data = new StandInDataContainer();

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component name) {
        displayName = name;
    }

    @Override
    public boolean hasItemName() {
        return itemName != null;
    }

    @Override
    public Component itemName() {
        return itemName;
    }

    @Override
    public void itemName(Component name) {
        itemName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<Component> lore() {
        return lore;
    }

    @Override
    public void lore(List<? extends Component> lines) {
        lore = lines == null || lines.isEmpty() ? null : List.copyOf(lines);
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        if (customModelData == null || customModelData.getFloats().isEmpty()) {
            throw new IllegalStateException("No custom model data");
        }
        return customModelData.getFloats().get(0).intValue();
    }

    @Override
    public void setCustomModelData(Integer value) {
        customModelData = null;
        if (value != null) {
            customModelData = new StandInCustomModelData();
            customModelData.setFloats(List.of(value.floatValue()));
        }
    }

    @Override
    public CustomModelDataComponent getCustomModelDataComponent() {
        return customModelData == null ? new StandInCustomModelData() : customModelData.copy();
    }

    @Override
    public void setCustomModelDataComponent(CustomModelDataComponent component) {
        customModelData = component == null ? null : StandInCustomModelData.of(component);
    }

    @Override
    public boolean hasItemModel() {
        return itemModel != null;
    }

    @Override
    public NamespacedKey getItemModel() {
        return itemModel;
    }

    @Override
    public void setItemModel(NamespacedKey model) {
        itemModel = model;
    }

    @Override
    public boolean hasTooltipStyle() {
        return tooltipStyle != null;
    }

    @Override
    public NamespacedKey getTooltipStyle() {
        return tooltipStyle;
    }

    @Override
    public void setTooltipStyle(NamespacedKey style) {
        tooltipStyle = style;
    }

    @Override
    public boolean isHideTooltip() {
        return hideTooltip;
    }

    @Override
    public void setHideTooltip(boolean hide) {
        hideTooltip = hide;
    }

    @Override
    public boolean hasEnchantmentGlintOverride() {
        return glintOverride != null;
    }

    @Override
    public Boolean getEnchantmentGlintOverride() {
        return glintOverride;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        glintOverride = override;
    }

    @Override
    public StandInDataContainer getPersistentDataContainer() {
        return data;
    }

    /** True when nothing is set. */
    public boolean isEmpty() {
        return equals(new StandInItemMeta());
    }

    @Override
    public StandInItemMeta clone() {
        StandInItemMeta copy = new StandInItemMeta();
        copy.displayName = displayName;
        copy.itemName = itemName;
        copy.lore = lore;
        copy.customModelData = customModelData == null ? null : customModelData.copy();
        copy.itemModel = itemModel;
        copy.tooltipStyle = tooltipStyle;
        copy.hideTooltip = hideTooltip;
        copy.glintOverride = glintOverride;
        copy.data = data.copy();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && Objects.equals(displayName, m.displayName)
                && Objects.equals(itemName, m.itemName) && Objects.equals(lore, m.lore)
                && Objects.equals(customModelData, m.customModelData) && Objects.equals(itemModel, m.itemModel)
                && Objects.equals(tooltipStyle, m.tooltipStyle) && hideTooltip == m.hideTooltip
                && Objects.equals(glintOverride, m.glintOverride) && data.equals(m.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, itemName, lore, customModelData, itemModel, tooltipStyle, hideTooltip,
                glintOverride, data);
    }

    @Override
    public String toString() {
        // This prints only the fields that are set, as meta{name=..., lore=[...]} in plain text.
        // Bukkit's own meta string is instead its serialized map behind a meta-type prefix, so
        // text compared against real server output will differ.
        StringBuilder out = new StringBuilder("meta{");
        append(out, "name", displayName == null ? null : ItemCodec.text(displayName));
        append(out, "item-name", itemName == null ? null : ItemCodec.text(itemName));
        append(out, "lore", lore == null ? null : lore.stream().map(ItemCodec::text).toList());
        append(out, "model-data", customModelData);
        append(out, "item-model", itemModel);
        append(out, "tooltip-style", tooltipStyle);
        append(out, "hide-tooltip", hideTooltip ? true : null);
        append(out, "glint", glintOverride);
        append(out, "pdc", data.isEmpty() ? null : data);
        return out.append('}').toString();
    }

    private static void append(StringBuilder out, String name, Object value) {
        if (value != null) {
            out.append(out.charAt(out.length() - 1) == '{' ? "" : ", ").append(name).append('=').append(value);
        }
    }
}

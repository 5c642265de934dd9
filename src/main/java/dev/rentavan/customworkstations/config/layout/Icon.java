package dev.rentavan.customworkstations.config.layout;

import dev.rentavan.customworkstations.config.ProviderId;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/**
 * One layout icon definition.
 * <p>Exactly one source is populated: either a vanilla Bukkit material or a
 * provider item id. Direct item model overrides require a vanilla material.</p>
 *
 * @param material plain Bukkit material without a custom-item provider
 * @param provider provider responsible for resolving the item
 * @param itemId provider item id
 * @param customModelData optional CustomModelData override
 * @param itemModel optional namespaced item model override
 * @param name optional display name
 * @param lore lore lines
 */
public record Icon(
        Material material,
        ProviderId provider,
        String itemId,
        Integer customModelData,
        NamespacedKey itemModel,
        String name,
        List<String> lore) {

    public Icon {
        boolean vanilla = material != null;
        boolean provided = provider != null || itemId != null;
        if (vanilla == provided || provided && (provider == null || itemId == null)) {
            throw new IllegalArgumentException("An icon needs exactly one complete item source");
        }
        if (!vanilla && (customModelData != null || itemModel != null)) {
            throw new IllegalArgumentException("Direct item models require a vanilla material");
        }
        if (customModelData != null && itemModel != null) {
            throw new IllegalArgumentException("An icon cannot combine CustomModelData and item_model");
        }
        lore = List.copyOf(lore);
    }

    public boolean isVanilla() {
        return material != null;
    }
}

/*
 * Maps vanilla material ids to Bukkit materials: it creates stacks for them, identifies a stack by
 * its material key, and matches a stack by material alone. Ids are case-insensitive and may omit
 * the "minecraft:" prefix.
 */
package dev.rentavan.customworkstations.provider;

import dev.rentavan.customworkstations.config.ProviderId;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** Adapter that accepts vanilla material ids such as {@code minecraft:iron_ingot}. */
public final class VanillaAdapter implements ProviderAdapter {
    @Override
    public ProviderId providerId() {
        return ProviderId.VANILLA;
    }

    @Override
    public ItemStack createItem(String itemId, int amount) throws ProviderItemException {
        // Unknown ids, materials with no item form and air are rejected before the amount is
        // checked against 1 to max stack size (with a 64-stack material, 0 and 65 both throw).
        Material material = material(itemId).orElseThrow(() -> new ProviderItemException(
                "Unknown vanilla item '" + itemId + "'"));
        if (!material.isItem() || material.isAir()) {
            throw new ProviderItemException("Vanilla id '" + itemId + "' is not an inventory item");
        }
        ItemStack itemStack = new ItemStack(material);
        if (amount < 1 || amount > itemStack.getMaxStackSize()) {
            throw new ProviderItemAmountException(itemId, amount, itemStack.getMaxStackSize());
        }
        itemStack.setAmount(amount);
        return itemStack;
    }

    @Override
    public Optional<String> identifyItem(ItemStack itemStack) {
        if (itemStack == null || itemStack.getType().isAir()) {
            return Optional.empty();
        }
        // Always prefixes "minecraft:" to the key path, so IRON_INGOT yields minecraft:iron_ingot.
        return Optional.of("minecraft:" + itemStack.getType().getKey().getKey());
    }

    @Override
    public boolean matches(ItemStack itemStack, String itemId) {
        // Only the material is compared; custom model data and other meta are left to the
        // registry's matching.
        return itemStack != null
                && !itemStack.getType().isAir()
                && material(itemId).map(material -> material == itemStack.getType())
                .orElse(false);
    }

    private Optional<Material> material(String itemId) {
        // Locale.ROOT keeps lowercasing independent of the server locale, so ids such as those
        // containing "I" do not change under Turkish case rules; unknown names give an empty
        // Optional.
        String normalized = itemId.toLowerCase(Locale.ROOT);
        if (normalized.startsWith("minecraft:")) {
            normalized = normalized.substring("minecraft:".length());
        }
        return Optional.ofNullable(Material.matchMaterial(normalized));
    }
}

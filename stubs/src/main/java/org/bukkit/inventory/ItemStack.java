// Stand-in for the Paper 1.21 API type org.bukkit.inventory.ItemStack (not Paper's code): only what the plug-in calls.
package org.bukkit.inventory;

import dev.rentavan.standin.item.ItemCodec;
import dev.rentavan.standin.item.StandInDataContainer;
import dev.rentavan.standin.item.StandInItemMeta;
import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** A stack of a material with an amount and optional metadata. */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        return ItemCodec.deserialize(bytes);
    }

    public byte[] serializeAsBytes() {
        if (type.isAir()) {
            throw new IllegalArgumentException("Cannot serialize air");
        }
        return ItemCodec.serialize(this, meta);
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the metadata (null for air). */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? new StandInItemMeta() : meta.clone();
    }

    /** Applies a copy of the metadata (null clears it); false for air. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type.isAir()) {
            return false;
        }
        if (itemMeta != null && !(itemMeta instanceof StandInItemMeta)) {
            throw new IllegalArgumentException("Foreign ItemMeta " + itemMeta.getClass().getName());
        }
        meta = itemMeta == null || ((StandInItemMeta) itemMeta).isEmpty() ? null : ((StandInItemMeta) itemMeta).clone();
        return true;
    }

    /** A read view (copy) of the data container. */
    public PersistentDataContainer getPersistentDataContainer() {
        return meta == null ? new StandInDataContainer() : meta.getPersistentDataContainer().copy();
    }

    /** The enchantment glint override maps to the metadata; other components are not kept. */
    public <T> void setData(DataComponentType.Valued<T> type, T value) {
        if (type == DataComponentTypes.ENCHANTMENT_GLINT_OVERRIDE) {
            editGlint((Boolean) value);
        }
    }

    public void unsetData(DataComponentType type) {
        // Unlike Paper, where unsetting any data component removes that component from the stack,
        // this stub acts only for the glint override and leaves the stack unchanged for every
        // other type.
        if (type == DataComponentTypes.ENCHANTMENT_GLINT_OVERRIDE) {
            editGlint(null);
        }
    }

    private void editGlint(Boolean value) {
        ItemMeta edited = getItemMeta();
        if (edited != null) {
            edited.setEnchantmentGlintOverride(value);
            setItemMeta(edited);
        }
    }

    /** Display name, else item name, else the material's name (e.g. "Iron Ingot"). */
    public Component effectiveName() {
        if (meta != null && meta.hasDisplayName()) {
            return meta.displayName();
        }
        if (meta != null && meta.hasItemName()) {
            return meta.itemName();
        }
        // Unlike Paper, which falls back to a translatable component for the item type, this stub
        // builds plain title-cased English text from the enum name, so "IRON_INGOT" gives "Iron
        // Ingot" for every locale.
        return Component.text(Arrays.stream(type.name().toLowerCase(Locale.ROOT).split("_"))
                .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
                .collect(Collectors.joining(" ")));
    }

    /** Same material and metadata; the amount is ignored. */
    public boolean isSimilar(ItemStack other) {
        return other != null && (other == this || type == other.type && Objects.equals(meta, other.meta));
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}

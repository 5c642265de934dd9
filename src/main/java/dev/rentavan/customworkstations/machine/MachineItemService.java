/*
 * Builds the item handed out for a workstation and stores workstation data on placed entities in
 * persistent data containers. Machines with a placement get their display icon, renamed, given
 * lore and tagged with the machine_item key so machineId can read it back. Other machines get
 * their trigger's provider item with only the display name set and no tag, so machineId returns
 * empty for them. markPlaced writes the machine id and a one-item copy onto an entity,
 * placedMachineId and storedPlacedItem read them back, and clearPlaced removes both.
 */
package dev.rentavan.customworkstations.machine;

import dev.rentavan.customworkstations.config.MachineDefinition;
import dev.rentavan.customworkstations.config.layout.Icon;
import dev.rentavan.customworkstations.message.MessageService;
import dev.rentavan.customworkstations.provider.ProviderItemException;
import dev.rentavan.customworkstations.provider.ProviderRegistry;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** Creates and identifies the configured ItemStack tied to each workstation. */
public final class MachineItemService {
  private final ProviderRegistry providers;
  private final MessageService messages;
  /**
   * Tags an item with its machine id; read by machineId.
   */
  private final NamespacedKey itemMachineKey;
  /**
   * Stores the machine id on a placed entity.
   */
  private final NamespacedKey placedMachineKey;
  /**
   * Stores the serialized one-item copy on a placed entity.
   */
  private final NamespacedKey placedItemKey;

  public MachineItemService(
      Plugin plugin,
      ProviderRegistry providers,
      MessageService messages) {
    this.providers = Objects.requireNonNull(providers, "providers");
    this.messages = Objects.requireNonNull(messages, "messages");
    this.itemMachineKey = new NamespacedKey(plugin, "machine_item");
    this.placedMachineKey = new NamespacedKey(plugin, "placed_machine");
    this.placedItemKey = new NamespacedKey(plugin, "placed_machine_item");
  }

  public boolean isGiveable(MachineDefinition machine) {
    Objects.requireNonNull(machine, "machine");
    // True when either creation path in create can produce an item.
    return machine.placement() != null || MachineItemSource.from(machine).isPresent();
  }

  public Optional<ItemStack> create(MachineDefinition machine) throws ProviderItemException {
    Objects.requireNonNull(machine, "machine");

    // The placement path takes priority even when the trigger also names an item provider.
    if (machine.placement() != null) {
      Icon icon = machine.placement().displayIcon();
      // ProviderItemException from the provider passes straight to the caller, here and in
      // createItem below.
      ItemStack item = providers.createDetachedIcon(icon, 1);
      decorate(item, machine, icon);
      // Meta is fetched again after decorate so the tag lands on the decorated meta rather than
      // overwriting it.
      ItemMeta meta = item.getItemMeta();
      meta.getPersistentDataContainer()
          .set(itemMachineKey, PersistentDataType.STRING, machine.id());
      item.setItemMeta(meta);
      return Optional.of(item);
    }

    // Empty for entity triggers or providers without items, matching isGiveable returning false.
    MachineItemSource source = MachineItemSource.from(machine).orElse(null);
    if (source == null) return Optional.empty();
    ItemStack item = providers.createItem(source.provider(), source.itemId(), 1);
    applyDisplayName(item, machine.displayName());
    return Optional.of(item);
  }

  public Optional<String> machineId(ItemStack item) {
    // Null and air items carry no tag, so they return empty before the container is read.
    if (item == null || item.getType().isAir()) return Optional.empty();
    String machineId = item.getPersistentDataContainer()
        .get(itemMachineKey, PersistentDataType.STRING);
    // A blank stored id counts as absent.
    return machineId == null || machineId.isBlank() ? Optional.empty() : Optional.of(machineId);
  }

  public void markPlaced(Entity entity, String machineId, ItemStack placedItem) {
    Objects.requireNonNull(entity, "entity");
    Objects.requireNonNull(machineId, "machineId");
    Objects.requireNonNull(placedItem, "placedItem");

    // The copy keeps the caller's stack untouched; placing from a stack of 16 stores one item.
    ItemStack stored = placedItem.clone();
    stored.setAmount(1);

    PersistentDataContainer data = entity.getPersistentDataContainer();
    data.set(placedMachineKey, PersistentDataType.STRING, machineId);
    data.set(placedItemKey, PersistentDataType.BYTE_ARRAY, stored.serializeAsBytes());
  }

  public Optional<String> placedMachineId(Entity entity) {
    String machineId = entity.getPersistentDataContainer()
        .get(placedMachineKey, PersistentDataType.STRING);
    return machineId == null || machineId.isBlank() ? Optional.empty() : Optional.of(machineId);
  }

  public Optional<ItemStack> storedPlacedItem(Entity entity) {
    byte[] serialized = entity.getPersistentDataContainer()
        .get(placedItemKey, PersistentDataType.BYTE_ARRAY);
    // Missing or empty data means nothing was stored.
    if (serialized == null || serialized.length == 0) return Optional.empty();
    try {
      ItemStack item = ItemStack.deserializeBytes(serialized);
      // The amount is forced to 1 again so restored items always count one.
      item.setAmount(1);
      return Optional.of(item);
    } catch (IllegalArgumentException | IllegalStateException exception) {
      return Optional.empty();
    }
  }

  public void clearPlaced(Entity entity) {
    PersistentDataContainer data = entity.getPersistentDataContainer();
    data.remove(placedMachineKey);
    data.remove(placedItemKey);
  }

  private void decorate(ItemStack item, MachineDefinition machine, Icon icon) {
    ItemMeta meta = item.getItemMeta();
    meta.displayName(messages.parse(machine.displayName()));
    // With no icon lore, the provider item's existing lore is kept.
    if (!icon.lore().isEmpty()) {
      meta.lore(icon.lore().stream().map(messages::parse).toList());
    }
    item.setItemMeta(meta);
  }

  private void applyDisplayName(ItemStack item, String displayName) {
    ItemMeta meta = item.getItemMeta();
    meta.displayName(messages.parse(displayName));
    item.setItemMeta(meta);
  }
}

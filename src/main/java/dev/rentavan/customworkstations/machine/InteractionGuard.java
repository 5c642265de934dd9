/*
 * Decides whether a player's pending trigger interaction still holds before acting on it. The
 * current thread must own the player's region first, and a null interaction passes once that
 * holds. Item anchors are checked against the player's own hotbar slot, with no distance limit.
 * Block, entity and other anchors are resolved to a current location, which must be in the
 * player's world and within the squared distance limit.
 */
package dev.rentavan.customworkstations.machine;

import dev.rentavan.customworkstations.config.TriggerProviderId;
import dev.rentavan.customworkstations.config.TriggerType;
import dev.rentavan.customworkstations.provider.ProviderRegistry;
import dev.rentavan.customworkstations.trigger.BlockAnchor;
import dev.rentavan.customworkstations.trigger.EntityAnchor;
import dev.rentavan.customworkstations.trigger.ItemAnchor;
import dev.rentavan.customworkstations.trigger.TriggerAnchor;
import dev.rentavan.customworkstations.trigger.TriggerInteraction;
import dev.rentavan.customworkstations.trigger.TriggerKey;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

final class InteractionGuard {
  private final ProviderRegistry providers;

  InteractionGuard(ProviderRegistry providers) { this.providers = providers; }

  /**
   * The limit is squared to match distanceSquared, so a reach of 5 blocks is passed as 25.
   */
  boolean isValid(Player player, TriggerInteraction interaction, double maxDistanceSquared) {
    if (!Bukkit.isOwnedByCurrentRegion(player)) return false;
    if (interaction == null) return true;
    TriggerAnchor anchor = interaction.anchor();
    if (anchor instanceof ItemAnchor itemAnchor) {
      return validItem(player, interaction.key(), itemAnchor);
    }

    Location location = location(interaction);
    return location != null
        && player.getWorld().equals(location.getWorld())
        && player.getLocation().distanceSquared(location) <= maxDistanceSquared;
  }

  private boolean validItem(Player player, TriggerKey key, ItemAnchor anchor) {
    // The anchor must belong to this same player, and only ITEM keys can use an item anchor.
    if (!anchor.playerId().equals(player.getUniqueId()) || key.type() != TriggerType.ITEM) {
      return false;
    }
    // A provider with no item provider yields false; otherwise the item now in the anchored hotbar
    // slot is matched against the key id, so swapping slots between trigger and check fails.
    return key.provider()
        .itemProvider()
        .map(
            provider ->
                providers.matches(provider, player.getInventory().getItem(anchor.hotbarSlot()), key.id()))
        .orElse(false);
  }

  /** Returns the anchor's current location, or null when the anchor no longer matches. */
  private Location location(TriggerInteraction interaction) {
    TriggerAnchor anchor = interaction.anchor();
    // Each block check reads the live world, so a broken, replaced or unloaded-world block returns
    // null.
    if (anchor instanceof BlockAnchor block) {
      World world = Bukkit.getWorld(block.worldId());
      if (world == null) return null;
      Location location = new Location(world, block.x(), block.y(), block.z());
      if (!Bukkit.isOwnedByCurrentRegion(location)) return null;
      Block current = world.getBlockAt(block.x(), block.y(), block.z());
      // A recorded block state must equal the current block data string exactly.
      if (block.blockState() != null
          && !current.getBlockData().getAsString().equals(block.blockState())) {
        return null;
      }
      // For vanilla keys the current material key must also equal the trigger id.
      if (interaction.key().provider() == TriggerProviderId.VANILLA
          && !current.getType().getKey().toString().equals(interaction.key().id())) {
        return null;
      }
      // Aims at the block centre: a block at (10, 64, -3) gives (10.5, 64.5, -2.5).
      return location.add(0.5d, 0.5d, 0.5d);
    }
    if (anchor instanceof EntityAnchor entityAnchor) {
      Entity entity = Bukkit.getEntity(entityAnchor.entityId());
      return entity != null && Bukkit.isOwnedByCurrentRegion(entity) && entity.isValid()
          ? entity.getLocation()
          : null;
    }
    // Anchors that are neither block nor entity fall back to the recorded origin.
    Location origin = interaction.origin();
    return origin != null && Bukkit.isOwnedByCurrentRegion(origin) ? origin : null;
  }
}

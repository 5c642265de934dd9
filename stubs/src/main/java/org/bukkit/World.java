// Stand-in for the Paper 1.21 API type org.bukkit.World (not Paper's code): only what the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

/** A world: blocks, entities, sounds. */
public interface World {
    String getName();

    UUID getUID();

    Block getBlockAt(int x, int y, int z);

    Item dropItem(Location location, ItemStack item, Consumer<? super Item> function);

    Item dropItemNaturally(Location location, ItemStack item);

    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z,
            Predicate<? super Entity> filter);

    Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter);

    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);
}

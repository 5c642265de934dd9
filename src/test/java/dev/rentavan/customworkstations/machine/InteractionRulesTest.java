/*
 * Drives a test server in which one player can trigger three machines, a placed block, a furniture
 * entity and a held book, and checks which menu the next tick opens. Clicks are sent straight to
 * the plugin manager as interact events; then one console line advances the server so the queued
 * open runs, and the resulting view title is read before the view is closed.
 */
package dev.rentavan.customworkstations.machine;

import static dev.rentavan.customworkstations.provider.Triggers.uuid;
import static dev.rentavan.customworkstations.provider.Triggers.view;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.rentavan.customworkstations.TestServer;
import dev.rentavan.customworkstations.provider.Triggers;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Trigger clicks queue an open for the next tick: the strongest trigger of the tick wins, and InteractionGuard drops
 * the open when the trigger changed meanwhile. Clicks are fired as the stand-in's use verb fires them, without its tick.
 */
class InteractionRulesTest {
    @TempDir
    Path dir;
    TestServer server;
    Player steve;

    @BeforeEach
    void start() throws Exception {
        // ItemsAdder definitions for the block and furniture triggers; the press is then placed at
        // 2 64 0 and the book is given to Steve, so an air click matches the item trigger.
        TestServer.write(dir, "ItemsAdder", "items.yml", """
                - {id: "cw:press", material: PAPER, kind: block, block: NOTE_BLOCK}
                - {id: "cw:bench", material: PAPER, kind: furniture}
                """);
        Triggers.machines(dir, "press block cw:press", "bench furniture cw:bench", "book item minecraft:book");
        server = TestServer.start(dir, "ItemsAdder");
        server.run("join Steve", "place ItemsAdder cw:press 2 64 0", "give Steve book");
        steve = server.server().worlds().playerExact("Steve");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    private void call(Event event) {
        server.server().getPluginManager().callEvent(event);
    }

    private void clickPress() {
        call(new PlayerInteractEvent(steve, Action.RIGHT_CLICK_BLOCK, steve.getInventory().getItemInMainHand(),
                steve.getWorld().getBlockAt(2, 64, 0), BlockFace.UP, EquipmentSlot.HAND));
    }

    /**
     * An air click carries no block and no face, so only the held item can match a trigger.
     */
    private void clickAir() {
        call(new PlayerInteractEvent(steve, Action.RIGHT_CLICK_AIR, steve.getInventory().getItemInMainHand(), null,
                null, EquipmentSlot.HAND));
    }

    /** The title of the menu opened by the queued open (after one more console line, which ticks). */
    private String opened(String line) {
        server.run(line);
        String view = view(server, "Steve");
        server.run("close Steve");
        return view;
    }

    @Test
    void aBlockTriggerWinsOverAnItemTriggerOfTheSameTick() {
        // Order within the tick does not matter: the block trigger wins whether it comes after or
        // before the air click, and an air click alone opens the book machine.
        clickAir();
        clickPress();
        assertEquals("press", opened("tick"));
        clickPress();
        clickAir();
        assertEquals("press", opened("tick"));
        clickAir();
        assertEquals("book", opened("tick"));
    }

    @Test
    void theGuardDropsAnOpenWhoseTriggerChangedBeforeItRuns() {
        clickPress();
        // Replacing the press with stone before the tick drops the open, so Steve stays in his own
        // inventory view, titled Crafting.
        assertEquals("Crafting", opened("setblock 2 64 0 stone"));

        // The furniture is placed by a console line whose output carries the entity's UUID; it is
        // interacted with and then removed before the tick.
        var bench = server.server().getEntity(UUID.fromString(uuid(server.run("place ItemsAdder cw:bench 0 64 2"))));
        call(new PlayerInteractEntityEvent(steve, bench, EquipmentSlot.HAND));
        bench.remove();
        assertEquals("Crafting", opened("tick"));

        clickAir();
        // Swapping before the tick changes the held item, so the queued book open is dropped;
        // swapping back restores it, and a new click then opens the book machine.
        assertEquals("Crafting", opened("swap Steve"));
        server.run("swap Steve");
        clickAir();
        assertEquals("book", opened("tick"));
    }
}

/*
 * Runs the shared model-machine checks of ModelMachineFixture against a BetterModel model that
 * breaks after two hits and plays a hit animation. It also unit-tests BetterModelPlacementFacing
 * and BetterModelBreakProgress directly. Each test gets a fresh server in its own temporary
 * folder, started before the test and closed after it.
 */
package dev.rentavan.customworkstations.provider.bettermodel;

import dev.rentavan.customworkstations.TestServer;
import dev.rentavan.customworkstations.provider.modelengine.ModelMachineFixture;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.block.BlockFace;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J11, J09, J10 for a BetterModel machine, with ModelEngine enabled beside it (as the README starts the server). */
class BetterModelMachineTest {
    @TempDir
    Path dir;
    TestServer server;

    @BeforeEach
    void start() throws Exception {
        // Two counted hits break the model, and the hits play the hit animation.
        server = ModelMachineFixture.start(dir, "bettermodel:anvil", "{hits: 2, animation: hit}");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void placesTheModelFacingThePlayerAndConsumesTheItem() {
        // Player yaw -90 must give model yaw 90, half a turn round, so the model faces the player.
        ModelMachineFixture.placesFacing(server, -90F, "anvil", "90.0");
    }

    @Test
    void rightClickingTheModelOpensTheMenuAndRemovingItClosesIt() {
        ModelMachineFixture.opensThenRemovalCloses(server);
    }

    @Test
    void hitsPlayTheAnimationThenBreakTheModelAndDropTheItem() throws Exception {
        String first = ModelMachineFixture.hitsBreak(server);
        // The first hit's output must lack ARMOR_STAND_HIT, as the animation plays instead.
        assertFalse(first.contains("ARMOR_STAND_HIT"), first);
    }

    @Test
    void withoutBetterModelPlacingIsRefused() {
        ModelMachineFixture.placingRefusedWithout(server, "BetterModel");
    }

    @Test
    void floorPlacementsTurnToThePlayerAndWallPlacementsFollowTheWall() {
        // Each floor yaw is the player's yaw rounded to a quarter turn and then turned half round:
        // 170 to 180 to 0, and -100 to -90 to 90.
        assertEquals(0F, BetterModelPlacementFacing.yaw(BlockFace.UP, 170F));
        assertEquals(90F, BetterModelPlacementFacing.yaw(BlockFace.DOWN, -100F));
        // A wall face ignores the player's yaw: NORTH gives 180.
        assertEquals(180F, BetterModelPlacementFacing.yaw(BlockFace.NORTH, 10F));
        // SELF is not a placement face, so it is refused.
        assertFalse(BetterModelPlacementFacing.supports(BlockFace.SELF));
    }

    @Test
    void breakProgressIgnoresDuplicateHitsAndResetsAfterAPause() {
        BetterModelBreakProgress progress = new BetterModelBreakProgress();
        UUID entity = UUID.randomUUID();
        UUID steveId = UUID.randomUUID();
        long window = BetterModelBreakProgress.DUPLICATE_HIT_NANOS;
        long pause = BetterModelBreakProgress.RESET_NANOS + 1;
        // With two hits to break, the first hit counts.
        assertEquals(BetterModelBreakProgress.Outcome.PROGRESS, progress.hit(entity, steveId, 2, 0));
        // A repeat by the same player inside the duplicate window is dropped.
        assertEquals(BetterModelBreakProgress.Outcome.IGNORED, progress.hit(entity, steveId, 2, window - 1));
        // After a pause longer than RESET_NANOS the count starts over, so this hit is a new first
        // and does not break.
        assertEquals(BetterModelBreakProgress.Outcome.PROGRESS, progress.hit(entity, steveId, 2, pause));
        // A hit a full window later is no duplicate and is the second, which breaks.
        assertEquals(BetterModelBreakProgress.Outcome.BROKEN, progress.hit(entity, steveId, 2, pause + window));
    }
}

/*
 * Runs the shared model-machine checks of ModelMachineFixture against a ModelEngine model that
 * breaks after two hits and has no animation set. It also unit-tests ModelEnginePlacementFacing
 * and ModelEngineBreakProgress directly. Each test gets a fresh server in its own temporary
 * folder, started before the test and closed after it.
 */
package dev.rentavan.customworkstations.provider.modelengine;

import dev.rentavan.customworkstations.TestServer;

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

/** J11, J09, J10 for a ModelEngine machine, with BetterModel enabled beside it (as the README starts the server). */
class ModelEngineMachineTest {
    @TempDir
    Path dir;
    TestServer server;

    @BeforeEach
    void start() throws Exception {
        // Two counted hits break the model; no animation is configured.
        server = ModelMachineFixture.start(dir, "modelengine:workstation", "{hits: 2}");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void placesTheModelFacingThePlayerAndConsumesTheItem() {
        // Player yaw 90 must give model yaw -90, half a turn round.
        ModelMachineFixture.placesFacing(server, 90F, "workstation", "-90.0");
    }

    @Test
    void rightClickingTheModelOpensTheMenuAndRemovingItClosesIt() {
        ModelMachineFixture.opensThenRemovalCloses(server);
    }

    @Test
    void hitsBreakTheModelAndDropTheItem() throws Exception {
        String first = ModelMachineFixture.hitsBreak(server);
        // With no animation, the first hit shows ARMOR_STAND_HIT.
        assertTrue(first.contains("ARMOR_STAND_HIT"), first);
    }

    @Test
    void withoutModelEnginePlacingIsRefused() {
        ModelMachineFixture.placingRefusedWithout(server, "ModelEngine");
    }

    @Test
    void floorPlacementsTurnToThePlayerAndWallPlacementsFollowTheWall() {
        // Floor yaws round to a quarter turn and then turn half round: 10 goes to 0 and then 180,
        // 80 goes to 90 and then 270, written -90.
        assertEquals(180F, ModelEnginePlacementFacing.yaw(BlockFace.UP, 10F));
        assertEquals(-90F, ModelEnginePlacementFacing.yaw(BlockFace.UP, 80F));
        // The yaw -170 rounds to -180 and turns to 0.
        assertEquals(0F, ModelEnginePlacementFacing.yaw(BlockFace.DOWN, -170F));
        // A wall face ignores the player's yaw: WEST gives 90.
        assertEquals(90F, ModelEnginePlacementFacing.yaw(BlockFace.WEST, 10F));
        assertFalse(ModelEnginePlacementFacing.supports(BlockFace.SELF));
    }

    @Test
    void breakProgressIgnoresDuplicateHitsAndResetsAfterAPause() {
        ModelEngineBreakProgress progress = new ModelEngineBreakProgress();
        UUID entity = UUID.randomUUID();
        UUID steveId = UUID.randomUUID();
        UUID alexId = UUID.randomUUID();
        long window = ModelEngineBreakProgress.DUPLICATE_HIT_NANOS;
        // With three hits to break, Steve's first hit counts as one.
        assertEquals(ModelEngineBreakProgress.Outcome.PROGRESS, progress.hit(entity, steveId, 3, 0));
        // Steve's repeat inside the window is a duplicate and is dropped.
        assertEquals(ModelEngineBreakProgress.Outcome.IGNORED, progress.hit(entity, steveId, 3, window - 1));
        // Duplicates are filtered per player: Alex's hit at the same instant counts, making two of
        // three.
        assertEquals(ModelEngineBreakProgress.Outcome.PROGRESS, progress.hit(entity, alexId, 3, window - 1));
        // Steve's hit two windows after his first is no duplicate and is the third, which breaks.
        assertEquals(ModelEngineBreakProgress.Outcome.BROKEN, progress.hit(entity, steveId, 3, 2 * window));

        long pause = ModelEngineBreakProgress.RESET_NANOS + 1;
        // After the break the count starts anew, even though the clock goes back to 0.
        assertEquals(ModelEngineBreakProgress.Outcome.PROGRESS, progress.hit(entity, steveId, 3, 0));
        assertEquals(ModelEngineBreakProgress.Outcome.PROGRESS, progress.hit(entity, steveId, 3, window));
        // Two hits have counted; after a pause longer than RESET_NANOS this hit is the first
        // again, so the model breaks only at the third hit after the pause.
        assertEquals(ModelEngineBreakProgress.Outcome.PROGRESS, progress.hit(entity, steveId, 3, window + pause));
        assertEquals(ModelEngineBreakProgress.Outcome.PROGRESS, progress.hit(entity, steveId, 3, 2 * window + pause));
        assertEquals(ModelEngineBreakProgress.Outcome.BROKEN, progress.hit(entity, steveId, 3, 3 * window + pause));
    }
}

package dev.rentavan.customworkstations.provider.modelengine;

import dev.rentavan.customworkstations.TestServer;
import dev.rentavan.standin.world.StandInEntity;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J11, J09, J10 for a ModelEngine machine, with BetterModel enabled beside it (as the README starts the server). */
class ModelEngineMachineTest {
    @TempDir
    Path dir;
    TestServer server;
    Player steve;

    @BeforeEach
    void start() throws Exception {
        server = ModelMachineFixture.start(dir, "modelengine:workstation", "{hits: 2}");
        steve = server.server().worlds().playerExact("Steve");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void placesTheModelFacingThePlayerAndConsumesTheItem() {
        server.run("workstation give Steve station");
        ((StandInEntity) steve).teleport(new Location(steve.getWorld(), 0.5, 64, 0.5, 90F, 0F));
        String out = server.run("use Steve block 2 63 0");
        assertTrue(out.contains("Showing model 'workstation' on ARMOR_STAND " + ModelMachineFixture.shown(out)
                + " facing yaw -90.0, base entity hidden"), out);
        assertTrue(out.contains("minecraft:entity.armor_stand.place at 2.5,64,0.5"), out);
        assertEquals(1, steve.getInventory().getItemInMainHand().getAmount());

        assertTrue(server.run("use Steve block 2 63 0").contains("There is no room to place the workstation here."));
        server.run("gamemode Steve creative", "use Steve block 4 63 0");
        assertEquals(1, steve.getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void rightClickingTheModelOpensTheMenu() {
        String uuid = ModelMachineFixture.shown(server.run("use Steve block 2 63 0"));
        assertTrue(server.run("use Steve entity " + uuid, "show Steve").contains("view of Steve: \"Model Station\""));
    }

    @Test
    void hitsBreakTheModelAndDropTheItem() throws Exception {
        String uuid = ModelMachineFixture.shown(server.run("use Steve block 2 63 0"));
        String first = ModelMachineFixture.attack(server, uuid);
        assertTrue(first.contains("entity.armor_stand.hit") && first.contains("ARMOR_STAND_HIT"), first);
        String second = ModelMachineFixture.attack(server, uuid);
        assertTrue(second.contains("entity.armor_stand.break"), second);
        assertTrue(second.contains("[drop] PAPER x 1 \"Model Station\""), second);
        assertNull(server.server().worlds().entity(UUID.fromString(uuid)));
    }

    @Test
    void removingTheModelClosesTheMenuAndReturnsTheInput() {
        String uuid = ModelMachineFixture.shown(server.run("use Steve block 2 63 0"));
        server.run("give Steve stone 5", "use Steve entity " + uuid, "click Steve 54", "click Steve 10");
        assertTrue(server.run("show Steve").contains("10: STONE x 5"));

        String out = server.run("break Steve entity " + uuid, "show Steve");
        assertTrue(out.contains("view of Steve: \"Crafting\""), out);
        assertTrue(out.contains("(slot 0): STONE x 5"), out);
    }

    @Test
    void withoutModelEnginePlacingIsRefused() {
        String out = server.run("plugin disable ModelEngine", "use Steve block 2 63 0");
        assertTrue(out.contains("[to Steve] [Workstations] ModelEngine is required to place this workstation."), out);
        assertEquals(1, steve.getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void floorPlacementsTurnToThePlayerAndWallPlacementsFollowTheWall() {
        assertEquals(180F, ModelEnginePlacementFacing.yaw(BlockFace.UP, 10F));
        assertEquals(-90F, ModelEnginePlacementFacing.yaw(BlockFace.UP, 80F));
        assertEquals(0F, ModelEnginePlacementFacing.yaw(BlockFace.DOWN, -170F));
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
        assertEquals(ModelEngineBreakProgress.Outcome.PROGRESS, progress.hit(entity, steveId, 3, 0));
        assertEquals(ModelEngineBreakProgress.Outcome.IGNORED, progress.hit(entity, steveId, 3, window - 1));
        assertEquals(ModelEngineBreakProgress.Outcome.PROGRESS, progress.hit(entity, alexId, 3, window - 1));
        assertEquals(ModelEngineBreakProgress.Outcome.BROKEN, progress.hit(entity, steveId, 3, 2 * window));

        long pause = ModelEngineBreakProgress.RESET_NANOS + 1;
        assertEquals(ModelEngineBreakProgress.Outcome.PROGRESS, progress.hit(entity, steveId, 3, 0));
        assertEquals(ModelEngineBreakProgress.Outcome.PROGRESS, progress.hit(entity, steveId, 3, window));
        assertEquals(ModelEngineBreakProgress.Outcome.PROGRESS, progress.hit(entity, steveId, 3, window + pause));
        assertEquals(ModelEngineBreakProgress.Outcome.PROGRESS, progress.hit(entity, steveId, 3, 2 * window + pause));
        assertEquals(ModelEngineBreakProgress.Outcome.BROKEN, progress.hit(entity, steveId, 3, 3 * window + pause));
    }
}

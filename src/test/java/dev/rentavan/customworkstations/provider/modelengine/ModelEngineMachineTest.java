package dev.rentavan.customworkstations.provider.modelengine;

import dev.rentavan.customworkstations.TestServer;

import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J11, J09, J10 for a ModelEngine machine, with BetterModel enabled beside it (as the README starts the server). */
class ModelEngineMachineTest {
    static final String MACHINE = """
            id: station
            display-name: "<aqua>Model Station</aqua>"
            size: 27
            trigger: {type: entity, id: modelengine:workstation}
            display-icon: {material: minecraft:paper}
            breaking: {hits: 2}
            menus: {workstation: "<machine>", recipe-catalog: "<machine> recipes", recipe-details: "<machine> - <ingredient>",
              search: "Search <machine>"}
            patterns:
              workstation: ["GGGGGGGGG", "GIGOOOOOG", "GGGGGGGGG"]
              recipe-catalog: ["OOOOOOOOO", "OOOOOOOOO", "GGGGBGGGG"]
              recipe-details: ["GGGGGGGGG", "GIGOOOOOG", "GGGGBGGGG"]
            symbols:
              G: {material: minecraft:gray_stained_glass_pane, display-name: " "}
              I: {action: input}
              O: {action: output}
              B: {action: back, material: minecraft:arrow}
            sounds:
              place: {sound: minecraft:entity.armor_stand.place}
              hit: {sound: minecraft:entity.armor_stand.hit}
              break: {sound: minecraft:entity.armor_stand.break}
            """;
    private static final Pattern SHOWN = Pattern.compile("on ARMOR_STAND (\\S+) facing");

    @TempDir
    Path dir;
    TestServer server;
    Player steve;

    /** Writes the config (no open cooldown), the machine with the given trigger, a recipe and both model files. */
    static TestServer start(Path dir, String trigger) throws Exception {
        String config = new String(ModelEngineMachineTest.class.getResourceAsStream("/config.yml").readAllBytes())
                .replace("open-cooldown-millis: 500", "open-cooldown-millis: 0");
        TestServer.write(dir, "CustomWorkstations", "config.yml", config);
        TestServer.write(dir, "CustomWorkstations", "machines/station.yml", MACHINE.replace("modelengine:workstation", trigger));
        TestServer.write(dir, "CustomWorkstations", "recipes/station.yml", """
                machine: station
                recipes: {gravel: {input: "2x minecraft:stone", outputs: ["minecraft:gravel"]}}
                """);
        TestServer.write(dir, "ModelEngine", "models.yml", "- workstation\n");
        TestServer.write(dir, "BetterModel", "models.yml", "- anvil: [hit]\n");
        TestServer server = TestServer.start(dir, "ItemsAdder", "ModelEngine", "BetterModel");
        server.run("join Steve", "workstation give Steve station");
        return server;
    }

    /** The uuid of the model carrier a console output shows. */
    static String shown(String out) {
        Matcher matcher = SHOWN.matcher(out);
        assertTrue(matcher.find(), out);
        return matcher.group(1);
    }

    /** Hits the carrier, waiting out the duplicate-hit window first. */
    static String attack(TestServer server, String uuid) throws InterruptedException {
        Thread.sleep(Duration.ofNanos(ModelEngineBreakProgress.DUPLICATE_HIT_NANOS).toMillis() + 50);
        return server.run("attack Steve " + uuid);
    }

    @BeforeEach
    void start() throws Exception {
        server = start(dir, "modelengine:workstation");
        steve = server.server().worlds().playerExact("Steve");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void placesTheModelFacingThePlayerAndConsumesTheItem() {
        server.run("workstation give Steve station");
        steve.teleport(new Location(steve.getWorld(), 0.5, 64, 0.5, 90F, 0F));
        String out = server.run("use Steve block 2 63 0");
        assertTrue(out.contains("Showing model 'workstation' on ARMOR_STAND " + shown(out)
                + " facing yaw -90.0, base entity hidden"), out);
        assertTrue(out.contains("minecraft:entity.armor_stand.place at 2.5,64,0.5"), out);
        assertEquals(1, steve.getInventory().getItemInMainHand().getAmount());

        assertTrue(server.run("use Steve block 2 63 0").contains("There is no room to place the workstation here."));
        server.run("gamemode Steve creative", "use Steve block 4 63 0");
        assertEquals(1, steve.getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void rightClickingTheModelOpensTheMenu() {
        String uuid = shown(server.run("use Steve block 2 63 0"));
        assertTrue(server.run("use Steve entity " + uuid, "show Steve").contains("view of Steve: \"Model Station\""));
    }

    @Test
    void hitsBreakTheModelAndDropTheItem() throws Exception {
        String uuid = shown(server.run("use Steve block 2 63 0"));
        String first = attack(server, uuid);
        assertTrue(first.contains("entity.armor_stand.hit") && first.contains("ARMOR_STAND_HIT"), first);
        String second = attack(server, uuid);
        assertTrue(second.contains("entity.armor_stand.break"), second);
        assertTrue(second.contains("[drop] PAPER x 1 \"Model Station\""), second);
        assertTrue(server.server().worlds().entity(UUID.fromString(uuid)) == null);
    }

    @Test
    void removingTheModelClosesTheMenuAndReturnsTheInput() {
        String uuid = shown(server.run("use Steve block 2 63 0"));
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
        assertFalse(ModelEnginePlacementFacing.supports(BlockFace.NORTH_EAST));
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

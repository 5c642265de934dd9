package dev.rentavan.customworkstations.provider.modelengine;

import dev.rentavan.customworkstations.TestServer;
import dev.rentavan.standin.world.StandInEntity;

import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The model machine jobs' data, for the ModelEngine and BetterModel tests; Steve's hotbar is raw 54-62 in its menu. */
public final class ModelMachineFixture {
    /**
     * "<trigger>" and "<breaking>" are replaced as plain text, not as format specifiers.
     */
    private static final String MACHINE = """
            id: station
            display-name: "<aqua>Model Station</aqua>"
            size: 27
            trigger: {type: entity, id: <trigger>}
            display-icon: {material: minecraft:paper}
            breaking: <breaking>
            menus: {workstation: "<machine>", recipe-catalog: "<machine> recipes", recipe-details: "<machine> - <ingredient>",
              search: "Search <machine>"}
            patterns:
              workstation: ["GGGGGGGGG", "GIGOOOOOG", "GGGGCGGGG"]
              recipe-catalog: ["OOOOOOOOO", "OOOOOOOOO", "GGGGBGGGG"]
              recipe-details: ["GGGGGGGGG", "GIGOOOOOG", "GGGGBGGGG"]
            symbols:
              G: {material: minecraft:gray_stained_glass_pane, display-name: " "}
              I: {action: input}
              O: {action: output}
              C: {action: recipe-catalog, material: minecraft:book}
              B: {action: back, material: minecraft:arrow}
            sounds:
              place: {sound: minecraft:entity.armor_stand.place}
              hit: {sound: minecraft:entity.armor_stand.hit}
              break: {sound: minecraft:entity.armor_stand.break}
            """;
    /**
     * Captures the carrier's uuid from the "Showing model ... on ARMOR_STAND <uuid> facing" line.
     */
    private static final Pattern SHOWN = Pattern.compile("on ARMOR_STAND (\\S+) facing");

    /**
     * Starts ItemsAdder, ModelEngine (model workstation) and BetterModel (model anvil, animation hit) with the machine
     * "station" of that trigger (and those breaking settings), no open cooldown; Steve online holding its item.
     */
    public static TestServer start(Path dir, String trigger, String breaking) throws Exception {
        TestServer.writeConfig(dir);
        TestServer.write(dir, "CustomWorkstations", "machines/station.yml",
                MACHINE.replace("<trigger>", trigger).replace("<breaking>", breaking));
        TestServer.write(dir, "CustomWorkstations", "recipes/station.yml", """
                machine: station
                recipes: {gravel: {input: "2x minecraft:stone", outputs: ["minecraft:gravel"]}}
                """);
        TestServer.write(dir, "ModelEngine", "models.yml", "- workstation\n");
        TestServer.write(dir, "BetterModel", "models.yml", "- anvil: [hit]\n");
        // Both model plug-ins run whichever one the trigger names, so each test also shows that
        // the other does not interfere.
        TestServer server = TestServer.start(dir, "ItemsAdder", "ModelEngine", "BetterModel");
        server.run("join Steve", "workstation give Steve station");
        return server;
    }

    /** The uuid of the model carrier a console output shows. */
    public static String shown(String out) {
        Matcher matcher = SHOWN.matcher(out);
        assertTrue(matcher.find(), out);
        return matcher.group(1);
    }

    /** Hits the carrier, waiting out the 100 ms duplicate-hit window (real time) first. */
    public static String attack(TestServer server, String uuid) throws InterruptedException {
        // Break progress is timed with the real clock, so the wait must be real. The extra 50 ms
        // keeps the hit clear of the window's edge.
        Thread.sleep(Duration.ofNanos(ModelEngineBreakProgress.DUPLICATE_HIT_NANOS).toMillis() + 50);
        return server.run("attack Steve " + uuid);
    }

    /** J11: placing shows the model turned to the player and takes one item (none in creative); a taken spot refuses. */
    public static void placesFacing(TestServer server, float playerYaw, String model, String facing) {
        Player steve = server.server().worlds().playerExact("Steve");
        // A second item, so one remains after placing takes one and the count can be checked.
        server.run("workstation give Steve station");
        ((StandInEntity) steve).teleport(new Location(steve.getWorld(), 0.5, 64, 0.5, playerYaw, 0F));
        // Using the top of block 2 63 0 places the model at 2 64 0. The place sound plays at that
        // block's centre, 2.5,64,0.5.
        String out = server.run("use Steve block 2 63 0");
        assertTrue(out.contains("Showing model '" + model + "' on ARMOR_STAND " + shown(out) + " facing yaw " + facing
                + ", base entity hidden"), out);
        assertTrue(out.contains("minecraft:entity.armor_stand.place at 2.5,64,0.5"), out);
        assertEquals(1, steve.getInventory().getItemInMainHand().getAmount());

        // The spot is already taken, so this placement must be refused.
        assertTrue(server.run("use Steve block 2 63 0").contains("There is no room to place the workstation here."));
        // In creative mode the placement elsewhere succeeds but takes no item, so the count stays
        // 1.
        server.run("gamemode Steve creative", "use Steve block 4 63 0");
        assertEquals(1, steve.getInventory().getItemInMainHand().getAmount());
    }

    /** J09, J10: right-clicking the placed model opens the menu; removing the model closes it, input returned. */
    public static void opensThenRemovalCloses(TestServer server) {
        String uuid = shown(server.run("use Steve block 2 63 0"));
        // In this 27-slot menu raw 54 is hotbar slot 0. The first click picks up the stone; the
        // second drops it into slot 10, the "I" of the middle row.
        server.run("give Steve stone 5", "use Steve entity " + uuid, "click Steve 54", "click Steve 10");
        String shown = server.run("show Steve");
        assertTrue(shown.contains("view of Steve: \"Model Station\"") && shown.contains("10: STONE x 5"), shown);

        // Removing the model must close the menu and return the five stone to hotbar slot 0.
        String out = server.run("break Steve entity " + uuid, "show Steve");
        assertTrue(out.contains("view of Steve: \"Crafting\""), out);
        assertTrue(out.contains("(slot 0): STONE x 5"), out);
    }

    /** J11: two hits break the placed model and drop its item; returns what the first hit printed. */
    public static String hitsBreak(TestServer server) throws InterruptedException {
        String uuid = shown(server.run("use Steve block 2 63 0"));
        String first = attack(server, uuid);
        assertTrue(first.contains("entity.armor_stand.hit"), first);
        String second = attack(server, uuid);
        assertTrue(second.contains("entity.armor_stand.break"), second);
        // The drop carries the display name with its tags stripped.
        assertTrue(second.contains("[drop] PAPER x 1 \"Model Station\""), second);
        // After the break no entity with the carrier's uuid remains.
        assertNull(server.server().worlds().entity(UUID.fromString(uuid)));
        return first;
    }

    /** J11: with the model plug-in disabled, placing is refused and the item kept. */
    public static void placingRefusedWithout(TestServer server, String plugin) {
        // Only the plug-in named by the trigger matters. The amount check below shows the item was
        // kept.
        String out = server.run("plugin disable " + plugin, "use Steve block 2 63 0");
        assertTrue(out.contains("[to Steve] [Workstations] " + plugin + " is required to place this workstation."), out);
        assertEquals(1, server.server().worlds().playerExact("Steve").getInventory().getItemInMainHand().getAmount());
    }

    private ModelMachineFixture() {
    }
}

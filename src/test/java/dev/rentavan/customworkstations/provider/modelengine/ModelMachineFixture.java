package dev.rentavan.customworkstations.provider.modelengine;

import dev.rentavan.customworkstations.TestServer;

import java.nio.file.Path;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The model machine jobs' data, for the ModelEngine and BetterModel tests; Steve's hotbar is raw 54-62 in its menu. */
public final class ModelMachineFixture {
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
    private static final Pattern SHOWN = Pattern.compile("on ARMOR_STAND (\\S+) facing");

    /**
     * Starts ItemsAdder, ModelEngine (model workstation) and BetterModel (model anvil, animation hit) with the machine
     * "station" of that trigger (and those breaking settings), no open cooldown; Steve online holding its item.
     */
    public static TestServer start(Path dir, String trigger, String breaking) throws Exception {
        String config = new String(ModelMachineFixture.class.getResourceAsStream("/config.yml").readAllBytes())
                .replace("open-cooldown-millis: 500", "open-cooldown-millis: 0");
        TestServer.write(dir, "CustomWorkstations", "config.yml", config);
        TestServer.write(dir, "CustomWorkstations", "machines/station.yml",
                MACHINE.replace("<trigger>", trigger).replace("<breaking>", breaking));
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
    public static String shown(String out) {
        Matcher matcher = SHOWN.matcher(out);
        assertTrue(matcher.find(), out);
        return matcher.group(1);
    }

    /** Hits the carrier, waiting out the 100 ms duplicate-hit window (real time) first. */
    public static String attack(TestServer server, String uuid) throws InterruptedException {
        Thread.sleep(Duration.ofNanos(ModelEngineBreakProgress.DUPLICATE_HIT_NANOS).toMillis() + 50);
        return server.run("attack Steve " + uuid);
    }

    private ModelMachineFixture() {
    }
}

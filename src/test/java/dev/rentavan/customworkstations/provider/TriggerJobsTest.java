/*
 * Starts a test server with one pack provider and machines written by Triggers. It checks that
 * placed blocks, furniture, entities and held items open their machine's menu, and that breaking
 * the trigger closes it and returns the input. It also checks how machines with missing item ids
 * are reported as providers are enabled, disabled and reloaded. Steps in a test share one server
 * and the player Steve, so each step relies on the inventory and view the previous one left
 * behind.
 */
package dev.rentavan.customworkstations.provider;

import static dev.rentavan.customworkstations.provider.Triggers.count;
import static dev.rentavan.customworkstations.provider.Triggers.uuid;
import static dev.rentavan.customworkstations.provider.Triggers.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rentavan.customworkstations.TestServer;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** J08-J10, J18, J19: trigger menus and the pack providers' lifecycle in the stand-in server. */
class TriggerJobsTest {
    /**
     * One item per trigger kind: a note-block block, furniture, an entity and a plain held item,
     * all in the cw namespace.
     */
    private static final String IA_ITEMS = """
            - {id: "cw:press", material: PAPER, kind: block, block: NOTE_BLOCK}
            - {id: "cw:bench", material: PAPER, kind: furniture}
            - {id: "cw:golem", material: PAPER, kind: entity}
            - {id: "cw:wand", material: STICK}
            """;
    /**
     * Message that operators get when the pack provider's content is unavailable.
     */
    private static final String UNAVAILABLE = "The resource-pack provider is not ready; its workstations are unavailable.";

    @TempDir
    Path dir;

    /** ItemsAdder with IA_ITEMS; its items are loaded after the first line (Steve joins at 0.5 64 0.5). */
    private TestServer itemsAdder(String... machines) throws IOException {
        TestServer.write(dir, "ItemsAdder", "items.yml", IA_ITEMS);
        Triggers.machines(dir, machines);
        TestServer server = TestServer.start(dir, "ItemsAdder");
        server.run("join Steve");
        return server;
    }

    private static String open(TestServer server, String... lines) {
        // Closing first keeps a menu left open by an earlier step from being read as the result of
        // these lines.
        server.run("close Steve");
        server.run(lines);
        return view(server, "Steve");
    }

    @Test
    void j09RightClickingATriggerOpensItsMenu() throws IOException {
        // The ghost machine names a Nexo trigger while only ItemsAdder runs, so it stays
        // unavailable.
        try (var server = itemsAdder("press block cw:press", "bench furniture cw:bench", "golem entity cw:golem",
                "wand item cw:wand", "book item minecraft:book", "ghost block nexo:cw:press")) {
            server.run("place ItemsAdder cw:press 2 64 0", "give Steve itemsadder:cw:wand", "give Steve book");
            // The place verb prints the new entity's uuid, which the entity forms of use and break
            // need.
            String bench = uuid(server.run("place ItemsAdder cw:bench 0 64 2"));
            String golem = uuid(server.run("place ItemsAdder cw:golem 2 64 2"));
            assertEquals("press", open(server, "use Steve block 2 64 0"));
            assertEquals("bench", open(server, "use Steve entity " + bench));
            assertEquals("golem", open(server, "use Steve entity " + golem));
            // The wand, given first, is in the held slot 0; holding slot 1 then switches to the
            // book for the vanilla item trigger.
            assertEquals("wand", open(server, "use Steve air"));
            assertEquals("book", open(server, "hold Steve 1", "use Steve air"));
            // harmless mistakes: a click from too far away, a trigger of a provider that is not installed
            assertEquals("Crafting", open(server, "tp Steve 20 64 0", "use Steve block 2 64 0"));
            assertTrue(server.run("place Nexo cw__press 4 64 0").contains("(not enabled)"));
            assertTrue(server.output().contains(
                    "ghost.yml -> trigger.id: plugin 'Nexo' is not enabled; trigger for workstation 'ghost' is unavailable."));
        }
    }

    @Test
    void j10BreakingTheTriggerClosesTheMenuAndReturnsTheInput() throws IOException {
        try (var server = itemsAdder("press block cw:press", "bench furniture cw:bench", "golem entity cw:golem")) {
            server.run("place ItemsAdder cw:press 2 64 0", "give Steve iron_ingot 3");
            String bench = uuid(server.run("place ItemsAdder cw:bench 0 64 2"));
            String golem = uuid(server.run("place ItemsAdder cw:golem 2 64 2"));
            // Each trigger string serves both verbs: use needs the block prefix added to
            // coordinates, while break takes the string as it is.
            for (String trigger : new String[] {"2 64 0", "entity " + bench, "entity " + golem}) {
                server.run("use Steve " + (trigger.startsWith("entity") ? trigger : "block " + trigger),
                        "click Steve 36 shift_left");
                assertTrue(server.run("show Steve").contains("  0: IRON_INGOT x 3"));
                assertTrue(server.run("break Steve " + trigger).startsWith("broke ItemsAdder"));
                // After the break Steve is back in his own crafting view with an empty cursor and
                // the ingots in hotbar slot 0, ready for the next trigger.
                assertTrue(server.run("show Steve").contains("Crafting\" (CRAFTING, 5 slots)\ncursor: empty\n"
                        + "inventory of Steve (holding slot 0):\n  36 (slot 0): IRON_INGOT x 3"));
            }
        }
    }

    @ParameterizedTest
    @CsvSource({"Nexo, cw__, nexo:wand, wand", "Oraxen, cw__, oraxen:wand, wand",
            "CraftEngine, cw:, craftengine:cw:wand, cw:wand"})
    void j09j10EachProvidersTriggersOpenAndBreakingThemCloses(String provider, String prefix, String give, String wand)
            throws IOException {
        TestServer.write(dir, provider, "items.yml", """
                - {id: "%1$spress", material: PAPER, kind: block, block: NOTE_BLOCK}
                - {id: "%1$sbench", material: PAPER, kind: furniture}
                - {id: "%2$s", material: STICK}
                """.formatted(prefix, wand));
        // Machines name portable cw: ids, so flat keys must map back to them; the broken machine's
        // search input is cw:missing.
        Triggers.machines(dir, "press block cw:press", "bench furniture cw:bench", "wand item cw:wand",
                "broken block cw:missing cw:missing");
        try (var server = TestServer.start(dir, provider)) {
            server.run("join Steve", "place " + provider + " " + prefix + "press 2 64 0", "give Steve iron_ingot 3");
            String bench = uuid(server.run("place " + provider + " " + prefix + "bench 0 64 2"));
            assertEquals("press", open(server, "use Steve block 2 64 0", "click Steve 36 shift_left"));
            server.run("break Steve 2 64 0");
            assertTrue(server.run("show Steve").contains("Crafting\" (CRAFTING, 5 slots)\ncursor: empty\n"
                    + "inventory of Steve (holding slot 0):\n  36 (slot 0): IRON_INGOT x 3"));
            assertEquals("bench", open(server, "use Steve entity " + bench));
            server.run("break Steve entity " + bench);
            assertEquals("Crafting", view(server, "Steve"));
            // The give id of the wand differs per provider; it lands in hotbar slot 1, which Steve
            // then holds.
            assertEquals("wand", open(server, "give Steve " + give, "hold Steve 1", "use Steve air"));
            // J08/J18: the broken machine is logged at start-up and again on a provider reload
            String broken = "broken.yml -> search.input.id: " + provider + " item 'cw:missing' is not registered";
            assertTrue(server.output().contains(broken));
            // Reloading the provider plugin validates the machines again and repeats the log line.
            assertTrue(server.run("plugin reload " + provider, "tick 3").contains(broken));
        }
    }

    @Test
    void j08BrokenMachinesAreLoggedAndUnavailable() throws IOException {
        // An empty item list leaves both of the sieve's ids unregistered.
        TestServer.write(dir, "ItemsAdder", "items.yml", "[]");
        Triggers.machines(dir, "sieve block cw:sieve cw:mesh");
        try (var server = TestServer.start(dir, "ItemsAdder")) {
            // Opening the sieve by command is refused with a message to Steve.
            String out = server.run("join Steve", "tick 3", "workstation open sieve Steve");
            assertTrue(out.contains("[to Steve] [Workstations] This workstation is not available right now."));
            assertTrue(server.output().contains("sieve.yml -> search.input.id: ItemsAdder item 'cw:mesh' is not registered"));
            assertTrue(server.output().contains("sieve.yml -> trigger.id: ItemsAdder item 'cw:sieve' is not registered"));
            // A workstation reload validates again and logs the same error.
            assertTrue(server.run("workstation reload", "tick 3").contains("sieve.yml -> search.input.id"));
            // pack-provider auto with two providers: the reload is refused
            out = server.run("plugin enable Nexo", "workstation reload");
            assertTrue(out.contains("SEVERE: Configuration error: config.yml -> pack-provider: auto detected multiple "
                    + "pack providers (itemsadder, nexo). Select one explicitly to avoid ambiguous item ids."));
            assertTrue(out.contains("Reload failed; see the console."));
        }
    }

    @Test
    void j08OtherProvidersAreValidatedWhileThePackProviderIsMissing() throws IOException {
        TestServer.write(dir, "Nexo", "items.yml", "[]");
        Triggers.machines(dir, "ghost block nexo:cw:missing");
        // The config selects ItemsAdder, which this server does not start, yet the Nexo trigger id
        // is still checked.
        TestServer.write(dir, "CustomWorkstations", "config.yml", "config-version: 2\npack-provider: itemsadder\n");
        try (var server = TestServer.start(dir, "Nexo")) {
            assertTrue(server.output().contains("ghost.yml -> trigger.id: Nexo item 'cw:missing' is not registered"),
                    server.output());
        }
    }

    @Test
    void j18ProvidersEnablingDisablingAndReloadingWhileRunning() throws IOException {
        // The broken machine's trigger id is missing, so it is logged each time the provider's
        // items are validated.
        try (var server = itemsAdder("press block cw:press", "broken block cw:missing")) {
            String broken = "broken.yml -> trigger.id: ItemsAdder item 'cw:missing' is not registered";
            server.run("place ItemsAdder cw:press 2 64 0", "give Steve iron_ingot 3");
            assertTrue(server.output().contains(broken));
            assertEquals("press", open(server, "use Steve block 2 64 0", "click Steve 36 shift_left"));

            // Disabling the provider turns its integration off, closes the open menu with the
            // input back in the hotbar, and stops the block from opening anything.
            String out = server.run("plugin disable ItemsAdder", "tick 2");
            assertTrue(out.contains("WARNING: Disabled the itemsadder integration because its provider plugin was disabled."));
            assertTrue(out.contains("press.yml -> default item provider: plugin 'ItemsAdder' is not enabled"));
            assertTrue(server.run("show Steve").contains("  36 (slot 0): IRON_INGOT x 3"));
            assertEquals("Crafting", open(server, "use Steve block 2 64 0"));

            // Re-enabling restores the integration and validates again, so the block opens the
            // press once more.
            out = server.run("plugin enable ItemsAdder", "tick 3");
            assertTrue(out.contains("INFO: Enabled the itemsadder integration."));
            assertTrue(out.contains(broken));
            assertEquals("press", open(server, "use Steve block 2 64 0"));

            // A provider reload closes the open menu and validates again but, unlike a disable,
            // reports no missing default provider.
            out = server.run("plugin reload ItemsAdder", "tick 3");
            assertEquals("Crafting", view(server, "Steve"));
            assertTrue(out.contains(broken));
            assertEquals(0, count(out, "default item provider"));
        }
    }

    @Test
    void j19AnAdminJoiningWhileTheContentIsUnavailableIsToldOnce() throws IOException {
        TestServer.write(dir, "ItemsAdder", "items.yml", IA_ITEMS);
        Triggers.machines(dir, "press block cw:press");
        // No provider is named, so ItemsAdder is not enabled at start and the content is
        // unavailable.
        try (var server = TestServer.start(dir)) {
            String out = server.run("op Admin", "join Admin", "join Steve");
            // Only the operator is told, and only once; Steve gets no message.
            assertEquals(1, count(out, "[to Admin] [Workstations] " + UNAVAILABLE));
            assertFalse(out.contains("[to Steve]"));
            // Rejoining while the content is still unavailable repeats nothing.
            assertFalse(server.run("quit Admin", "join Admin").contains(UNAVAILABLE));
            // available again, then unavailable again: told once more
            assertFalse(server.run("plugin enable ItemsAdder", "tick 3").contains(UNAVAILABLE));
            // Once a disable makes the content unavailable again, the next join tells the operator
            // once more.
            assertEquals(1, count(server.run("plugin disable ItemsAdder", "tick 2", "quit Admin", "join Admin"),
                    UNAVAILABLE));
        }
    }
}

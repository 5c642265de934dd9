package dev.rentavan.customworkstations.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rentavan.standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J01: the server enables the plug-in on an empty, then an already provisioned data folder. */
class ProvisioningTest {

    @Test
    void provisionsTheDataFolderOnceAndKeepsTheUsersFiles(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("plugins/CustomWorkstations");
        // The empty layouts folder is the only content before the first start. That is why the
        // first start reports exactly one obsolete legacy resource.
        Files.createDirectories(data.resolve("layouts"));

        String first = start(dir);
        assertTrue(first.contains("Removed 1 obsolete legacy resource(s): layouts"), first);
        // The "3 created" count matches the three examples files checked below. In the same way,
        // "2 created" matches machines/workbench.yml and recipes/workbench.yml.
        assertTrue(first.contains("Managed examples: 3 created"), first);
        assertTrue(first.contains("Installed provider pack bundle 1.0.0"), first);
        assertTrue(first.contains("Installed the default machines and recipes: 2 created"), first);
        assertTrue(first.contains("Enabled with 1 workstation(s) and 0 custom item provider(s)."), first);
        for (String file : List.of("config.yml", "lang/en_US.yml", "lang/fr_FR.yml", "lang/es_ES.yml",
                "examples/machine.yml", "examples/modelengine-machine.yml", "examples/recipes.yml",
                "provider-packs/itemsadder/contents/customworkstations/configs/items.yml",
                "provider-packs/nexo/items/customworkstations.yml", "provider-packs/oraxen/items/customworkstations.yml",
                "provider-packs/craftengine/resources/customworkstations/configuration/items.yml",
                "machines/workbench.yml", "recipes/workbench.yml")) {
            assertTrue(Files.isRegularFile(data.resolve(file)), file);
        }
        assertFalse(Files.exists(data.resolve("layouts")));

        Path machine = data.resolve("machines/workbench.yml");
        // The edit is made before the snapshot. The equality check after the second start
        // therefore also proves the default text is not restored.
        Files.writeString(machine, Files.readString(machine).replace("<gold>Workbench</gold>", "<red>My bench</red>"));
        Map<Path, String> provisioned = files(data);
        String second = start(dir);
        assertEquals(provisioned, files(data));
        // Neither message appears when the folder is already provisioned, so nothing was installed
        // or rewritten.
        assertFalse(second.contains("Installed") || second.contains("Managed examples"), second);

        Path config = data.resolve("config.yml");
        // Setting the stored version to 0.9 makes it differ from the bundled 1.0.0, which makes
        // the third start replace the bundle. The stray file must then disappear, while the
        // machine edit outside provider-packs survives.
        Files.writeString(config, Files.readString(config)
                .replaceAll("provider-pack-version:.*", "provider-pack-version: '0.9'"));
        Files.writeString(data.resolve("provider-packs/stale.yml"), "old: true\n");
        String third = start(dir);
        assertTrue(third.contains("Replaced provider pack bundle with version 1.0.0"), third);
        assertFalse(Files.exists(data.resolve("provider-packs/stale.yml")));
        assertTrue(Files.readString(machine).contains("My bench"));
    }

    /**
     * The server is stopped as soon as it has started. The console goes to an auto-flushing UTF-8
     * stream, so everything printed during enable and disable is in the returned text.
     */
    private static String start(Path dir) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StandInServer server = StandInServer.start(dir, List.of(), List.of(Path.of("target/classes")),
                new PrintStream(out, true, StandardCharsets.UTF_8));
        server.stop();
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Map<Path, String> files(Path root) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            // Paths are stored relative to the data folder, so two snapshots of the same folder
            // compare equal. The TreeMap sorts them, which makes a failure message easy to read.
            Map<Path, String> files = new TreeMap<>();
            paths.filter(Files::isRegularFile).forEach(path -> {
                try {
                    files.put(root.relativize(path), Files.readString(path));
                } catch (IOException exception) {
                    // The forEach lambda cannot throw a checked IOException, so it is wrapped. The
                    // walk stream itself is closed by the try-with-resources.
                    throw new UncheckedIOException(exception);
                }
            });
            return files;
        }
    }
}

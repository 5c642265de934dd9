/*
 * Tests the failure and no-overwrite paths of the bundled-resource classes, each against a fresh
 * temporary folder. The resource tree is loaded through an isolated class loader. The
 * default-content installer is run twice, once with false and once with true. The legacy migration
 * runs over a file where a folder is expected and over a folder that is not empty.
 */
package dev.rentavan.customworkstations.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Error paths of the bundled-resource installers. */
class ResourceInstallersTest {

    @Test
    void aBundleWhoseIndexListsAMissingFileDoesNotLoad(@TempDir Path dir) throws IOException {
        Files.createDirectories(dir.resolve("bundle"));
        // The index names two files, but only present.yml is written. Loading must throw, and the
        // message must name the missing path.
        Files.writeString(dir.resolve("bundle/bundle.index"), "# test\n2\npresent.yml\nmissing.yml\n");
        Files.writeString(dir.resolve("bundle/present.yml"), "a: 1\n");
        // The null parent means only the temporary folder is searched, so resources of the same
        // name on the test classpath cannot satisfy the index.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL()}, null)) {
            IOException failure = assertThrows(IOException.class, () -> BundledResourceTree.load("bundle", loader));
            assertTrue(failure.getMessage().contains("bundle/missing.yml"), failure.getMessage());
        }
    }

    @Test
    void defaultContentNeverOverwritesAnExistingFile(@TempDir Path dir) throws IOException {
        Path machine = dir.resolve("machines/workbench.yml");
        Files.createDirectories(machine.getParent());
        Files.writeString(machine, "id: mine\n");

        // Called with false, the installer keeps the existing machine file untouched and creates
        // only the missing recipe file, still reporting INSTALLED. A second installer called with
        // true reports SKIPPED.
        var report = new DefaultContentInstaller(dir, getClass().getClassLoader()).install(false);

        assertEquals(DefaultContentInstaller.Action.INSTALLED, report.action());
        assertEquals(List.of(machine), report.kept());
        assertEquals(List.of(dir.resolve("recipes/workbench.yml")), report.created());
        assertEquals("id: mine\n", Files.readString(machine));
        assertEquals(DefaultContentInstaller.Action.SKIPPED,
                new DefaultContentInstaller(dir, getClass().getClassLoader()).install(true).action());
    }

    @Test
    void migrationReportsANonFolderAndLeavesAFolderWithFiles(@TempDir Path dir) throws IOException {
        Files.writeString(dir.resolve("menus"), "not a folder");
        Files.createDirectories(dir.resolve("layouts"));
        Files.writeString(dir.resolve("layouts/old.yml"), "");

        // Only one entry comes back, and it is FAILED for the plain file named menus. The layouts
        // folder that holds a file gives no entry. Both are left on disk.
        var result = new LegacyResourceMigration(dir).apply(LegacyResourceMigration.knownResources());

        assertEquals(List.of(LegacyResourceMigration.Action.FAILED),
                result.entries().stream().map(LegacyResourceMigration.Entry::action).toList());
        assertTrue(Files.isRegularFile(dir.resolve("menus")) && Files.exists(dir.resolve("layouts/old.yml")));
    }
}

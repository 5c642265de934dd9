/*
 * Tests the mapping between portable item ids such as cw:press and the flat keys that Nexo and
 * Oraxen use. The codec turns the colon into a double underscore and back. The resolver also lets
 * a bare key such as press stand for one portable id, and the first binding wins. The last test
 * starts a Nexo server with two machines that claim the same bare key and checks that only one of
 * them gets it.
 */
package dev.rentavan.customworkstations.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rentavan.customworkstations.TestServer;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Nexo and Oraxen keep flat item keys: portable ids map to "namespace__id", or to a bare key owned by one id. */
class FlatItemIdTest {
    @TempDir
    Path dir;

    @Test
    void portableIdsEncodeToTheFlatFormAndBack() {
        assertEquals("cw__press", FlatItemIdCodec.encode("cw:press"));
        assertEquals(Optional.of("cw:press"), FlatItemIdCodec.decode("cw__press"));
        // Decoding splits at the first double underscore only, so any later one stays in the id.
        assertEquals(Optional.of("cw:a__b"), FlatItemIdCodec.decode("cw__a__b"));
        assertEquals(Optional.empty(), FlatItemIdCodec.decode("press"));
        // A flat key with no separator, or with nothing after it, is not a portable id.
        assertEquals(Optional.empty(), FlatItemIdCodec.decode("cw__"));
        // Refused: no namespace, an empty id, more than one colon, uppercase, and a namespace that
        // holds the separator.
        for (String invalid : List.of("press", "cw:", "a:b:c", "Cw:press", "a__b:press")) {
            assertThrows(IllegalArgumentException.class, () -> FlatItemIdCodec.encode(invalid), invalid);
        }
    }

    @Test
    void aBareKeyBelongsToTheFirstPortableIdBoundToIt() {
        var ids = new FlatItemIdResolver();
        // The flat form comes first, then the bare key.
        assertEquals(List.of("cw__press", "press"), ids.candidates("cw:press"));
        assertTrue(ids.bind("cw:press", "press"));
        assertFalse(ids.bind("other:press", "press"));
        assertFalse(ids.matches("other:press", "press"));
        assertTrue(ids.matches("cw:press", "press"));
        // A flat key naming another namespace cannot be bound to cw:press.
        assertFalse(ids.bind("cw:press", "other__press"));
        assertEquals(Optional.of("cw:press"), ids.portableId("press"));
        assertEquals(Optional.of("other:press"), ids.portableId("other__press"));
    }

    @Test
    void anAmbiguousBareNexoKeyIsRefusedForTheSecondMachine() throws Exception {
        TestServer.write(dir, "Nexo", "items.yml", "- {id: press, material: PAPER, kind: block, block: NOTE_BLOCK}\n");
        Triggers.machines(dir, "alpha block cw:press", "beta block other:press");
        try (var server = TestServer.start(dir, "Nexo")) {
            server.run("join Steve", "place Nexo press 2 64 0", "use Steve block 2 64 0");
            // Which machine binds press first is not fixed, so the pattern accepts either name and
            // captures the id that won.
            Matcher refused = Pattern.compile("(alpha|beta)\\.yml -> trigger\\.id: Nexo item key 'press' is ambiguous "
                    + "between '(\\S+)' and '\\S+'; rename the provider keys to their namespace__id form")
                    .matcher(server.output());
            assertTrue(refused.find(), server.output());
            String bound = refused.group(2);
            // Using the placed block must open the machine whose id won the key.
            assertEquals(bound.equals("cw:press") ? "alpha" : "beta", Triggers.view(server, "Steve"));
        }
    }
}

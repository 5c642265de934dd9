package dev.rentavan.customworkstations.provider;

import dev.rentavan.customworkstations.TestServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The trigger jobs' data: 9-slot machines (raw slot 0 input, 1-7 outputs; Steve's hotbar is raw 36-44), each with
 * a recipe taking iron ingots, and config.yml without open cooldown.
 */
public final class Triggers {
    /**
     * Format arguments: 1 machine id, 2 trigger type, 3 trigger id. A search input is appended
     * after the template, never inside it.
     */
    private static final String MACHINE = """
            id: %1$s
            display-name: "%1$s"
            size: 9
            trigger: {type: %2$s, id: "%3$s"}
            menus: {workstation: "<machine>", recipe-catalog: "<machine>", recipe-details: "<machine>", search: "<machine>"}
            patterns: {workstation: [IOOOOOOOC], recipe-catalog: [OOOOOOOOB], recipe-details: [IOOOOOOOB]}
            symbols:
              I: {action: input}
              O: {action: output}
              C: {action: recipe-catalog, material: minecraft:book}
              B: {action: back, material: minecraft:arrow}
            """;
    private static final String RECIPES = """
            machine: %s
            recipes:
              nuggets: {input: "minecraft:iron_ingot", outputs: ["9x minecraft:iron_nugget"]}
            """;

    private Triggers() {
    }

    /** Writes config.yml and one machine per "id type trigger-id [search-input-id]" line. */
    public static void machines(Path dir, String... machines) throws IOException {
        TestServer.writeConfig(dir);
        for (String machine : machines) {
            // Each line needs at least three space-separated parts. Formatter ignores the fourth
            // argument, so it only feeds the search clause.
            String[] parts = machine.split(" ");
            // The cast passes the parts as the varargs array rather than as one argument.
            TestServer.write(dir, "CustomWorkstations", "machines/" + parts[0] + ".yml", MACHINE.formatted((Object[]) parts)
                    + (parts.length > 3 ? "search: {input: {id: \"" + parts[3] + "\"}}\n" : ""));
            TestServer.write(dir, "CustomWorkstations", "recipes/" + parts[0] + ".yml", RECIPES.formatted(parts[0]));
        }
    }

    /** The uuid of the furniture or entity a place verb printed. */
    public static String uuid(String placed) {
        return find("as entity (\\S+)", placed);
    }

    /** The title of the view the player has open ("Crafting" when none). */
    public static String view(TestServer server, String player) {
        return find("view of " + player + ": \"([^\"]*)\"", server.run("show " + player));
    }

    /** How often part occurs in text. */
    public static int count(String text, String part) {
        // The limit of -1 keeps trailing empty pieces, so a match at the very end still counts.
        // With the split taken literally, "a,b," split on "," gives 3 pieces, which is 2
        // occurrences.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    private static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        if (!matcher.find()) {
            throw new AssertionError("no " + regex + " in: " + text);
        }
        return matcher.group(1);
    }
}

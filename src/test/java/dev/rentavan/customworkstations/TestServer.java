package dev.rentavan.customworkstations;

import dev.rentavan.standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** The stand-in server with the built plug-in, as the job tests start it; captures what it prints. */
public final class TestServer implements AutoCloseable {
    /**
     * Everything the server prints lands here; run returns only the part added during its own
     * call.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final StandInServer server;
    private int mark;

    private TestServer(Path dir, List<String> providers) {
        // The plug-in loads from target/classes relative to the working directory, so it must be
        // compiled before the tests run. The stream flushes on every line.
        server = StandInServer.start(dir, providers, List.of(Path.of("target/classes")),
                new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    /** Starts the server in dir with the named provider stand-ins enabled. */
    public static TestServer start(Path dir, String... providers) {
        return new TestServer(dir, List.of(providers));
    }

    /** Writes a file of a plug-in's data folder, e.g. before start. */
    public static void write(Path dir, String plugin, String file, String content) throws IOException {
        Path target = dir.resolve("plugins").resolve(plugin).resolve(file);
        Files.createDirectories(target.getParent());
        Files.writeString(target, content);
    }

    /** Writes the bundled config.yml without open cooldown. */
    public static void writeConfig(Path dir) throws IOException {
        // This is a plain text replacement. If the bundled line changes its spacing or value, the
        // cooldown quietly stays in effect. Zero lets tests open menus back to back.
        write(dir, "CustomWorkstations", "config.yml", Files.readString(Path.of("src/main/resources/config.yml"))
                .replace("open-cooldown-millis: 500", "open-cooldown-millis: 0"));
    }

    public StandInServer server() {
        return server;
    }

    /** Runs console lines; returns what they printed. */
    public String run(String... lines) {
        // Output printed before this point belongs to earlier calls.
        mark = out.size();
        for (String line : lines) {
            server.run(line);
        }
        return out.toString(StandardCharsets.UTF_8).substring(mark);
    }

    /** Everything printed since start. */
    public String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop();
    }
}

// Part of the stand-in server (not Paper's code): a tiny host for the plug-in in place of a Paper 1.21 server. It
// loads plug-ins, runs their event bus, permissions, services and tick-driven schedulers, and reads console lines.
package dev.rentavan.standin;

import dev.rentavan.standin.item.ItemTags;
import dev.rentavan.standin.providers.StandInProviders;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The stand-in server. {@link #start} boots it; {@link #run} handles one console line (a verb, else a command run
 * by the console), then advances one tick so that the tasks the line scheduled have run when it returns.
 */
public final class StandInServer implements Server {
    /** A console verb; {@code args} are the words after the verb. */
    @FunctionalInterface
    public interface Verb {
        void run(List<String> args) throws Exception;
    }

    private record VerbEntry(String usage, Verb verb) {
    }

    private final Path workDir;
    private final PrintStream out;
    private final Thread mainThread = Thread.currentThread();
    private final Logger logger;
    private final StandInPluginManager pluginManager;
    private final StandInServices services = new StandInServices();
    private final StandInSchedulers schedulers;
    private final StandInConsoleSender console;
    private final Map<String, VerbEntry> verbs = new TreeMap<>();
    private StandInWorlds worlds;
    private String rawArgs = "";
    private volatile boolean stopped;

    private StandInServer(Path workDir, PrintStream out) {
        this.workDir = workDir;
        this.out = out;
        this.logger = newLogger("Server");
        this.pluginManager = new StandInPluginManager(this);
        this.schedulers = new StandInSchedulers(this);
        this.console = new StandInConsoleSender(this);
        registerVerb("help", "", args -> help());
        registerVerb("as", "<player> <command line>", args -> as());
        registerVerb("complete", "<player|console> <partial command line>", args -> complete());
        registerVerb("tick", "[n]", args -> tickVerb(args));
        registerVerb("plugin", "enable|disable|reload <Name>", this::pluginVerb);
        registerVerb("plugins", "", args -> plugins());
        registerVerb("stop", "", args -> stop());
    }

    /**
     * Boots a server: worlds, provider stand-ins, then loads the plug-in jars or class folders and enables the named
     * provider plug-ins and the loaded plug-ins (in softdepend order). Data folders are {@code workDir/plugins/<Name>}.
     */
    public static StandInServer start(Path workDir, List<String> providers, List<Path> plugins, PrintStream out) {
        StandInServer server = new StandInServer(workDir.toAbsolutePath(), out);
        Bukkit.setServer(server);
        HandlerList.unregisterAll();
        try {
            Files.createDirectories(server.workDir.resolve("plugins"));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + server.workDir.resolve("plugins"), e);
        }
        server.worlds = new StandInWorlds(server);
        StandInProviders.install(server);
        for (Path plugin : plugins) {
            server.pluginManager.load(plugin);
        }
        server.pluginManager.enableAll(providers);
        server.tick(1);
        return server;
    }

    /** Registers a built-in plug-in (a provider stand-in), enabled only when named in providers or by a verb. */
    public void registerBuiltinPlugin(JavaPlugin plugin, String name, String version) {
        plugin.init(this, name, version, workDir.resolve("plugins").resolve(name).toFile(),
                plugin.getClass().getClassLoader(), newLogger(name), Map.of());
        pluginManager.addBuiltin(plugin, version);
    }

    /** Adds a console verb; {@code usage} describes its arguments (shown by {@code help}). */
    public void registerVerb(String name, String usage, Verb verb) {
        verbs.put(name.toLowerCase(Locale.ROOT), new VerbEntry(usage, verb));
    }

    /**
     * Handles one console line synchronously: a registered verb, else a command run by the console; then advances one
     * tick (running the tasks due, after waiting for the async tasks). Blank lines and {@code #} comments are skipped.
     */
    public void run(String consoleLine) {
        String line = consoleLine.stripLeading();
        if (stopped || line.isBlank() || line.startsWith("#")) {
            return;
        }
        int space = line.indexOf(' ');
        String name = (space < 0 ? line : line.substring(0, space)).strip();
        VerbEntry entry = verbs.get(name.toLowerCase(Locale.ROOT));
        try {
            if (entry != null) {
                rawArgs = space < 0 ? "" : line.substring(space + 1).stripLeading();
                entry.verb().run(rawArgs.isBlank() ? List.of() : Arrays.asList(rawArgs.strip().split("\\s+")));
            } else {
                dispatchCommand(console, line.strip());
            }
        } catch (Exception | LinkageError e) {
            print("error: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
            if (!(e instanceof IllegalArgumentException)) {
                trace(e).forEach(this::print);
            }
        }
        if (!stopped) {
            tick(1);
        }
    }

    /** Advances {@code n} ticks; each runs the tasks due, after waiting for the async tasks and what they scheduled. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            schedulers.tick();
        }
    }

    /** Ticks run so far. */
    public long currentTick() {
        return schedulers.currentTick();
    }

    /** Prints a line of output (flushed at once). */
    public void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    /** Disables every plug-in (in reverse enable order) and stops the async thread. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        pluginManager.disableAll();
        schedulers.shutdown();
        pluginManager.closeLoaders();
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Runs a command line (with or without the slash) as {@code sender}; false when no such command exists. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        String label = parts[0];
        PluginCommand command = pluginManager.command(label);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"help\" for help."));
            return false;
        }
        Plugin owner = command.getPlugin();
        if (!owner.isEnabled()) {
            sender.sendMessage(Component.text("Cannot execute command '" + label + "' in plugin "
                    + owner.getName() + " - plugin is disabled."));
            return true;
        }
        if (!permitted(sender, command)) {
            sender.sendMessage(Component.text("You do not have permission to run this command."));
            return true;
        }
        try {
            if (!command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length))
                    && !command.getUsage().isEmpty()) {
                for (String usage : command.getUsage().replace("<command>", label).split("\n")) {
                    sender.sendMessage(Component.text(usage));
                }
            }
        } catch (RuntimeException | LinkageError e) {
            // An exception from the command is logged and reported to the sender here, and
            // dispatchCommand then returns true, whereas Bukkit's command map wraps it in a
            // CommandException that Server.dispatchCommand throws to its caller.
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin "
                    + owner.getName(), e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
        return true;
    }

    /** Tab completions of a partial command line typed by {@code sender}. */
    public List<String> complete(CommandSender sender, String partialLine) {
        String line = partialLine.startsWith("/") ? partialLine.substring(1) : partialLine;
        int space = line.indexOf(' ');
        if (space < 0) {
            return pluginManager.commands().stream()
                    .filter(command -> command.getPlugin().isEnabled() && permitted(sender, command))
                    .flatMap(command -> java.util.stream.Stream.concat(
                            java.util.stream.Stream.of(command.getName()), command.getAliases().stream()))
                    .filter(label -> startsWithIgnoreCase(label, line)).sorted().toList();
        }
        String label = line.substring(0, space);
        String[] args = line.substring(space + 1).split(" ", -1);
        PluginCommand command = pluginManager.command(label);
        if (command == null || !command.getPlugin().isEnabled() || !permitted(sender, command)) {
            return List.of();
        }
        List<String> result;
        try {
            result = command.tabComplete(sender, label, args);
        } catch (RuntimeException | LinkageError e) {
            logger.log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + line, e);
            return List.of();
        }
        if (result != null) {
            return result;
        }
        String last = args[args.length - 1];
        return getOnlinePlayers().stream().map(Player::getName)
                .filter(name -> startsWithIgnoreCase(name, last)).sorted().toList();
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInServices getServicesManager() {
        return services;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return schedulers.global();
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return schedulers.async();
    }

    /** The scheduler of one entity (WORLD's {@code Player.getScheduler()} returns it). */
    public EntityScheduler entityScheduler(Entity entity) {
        return schedulers.entity(entity);
    }

    StandInSchedulers schedulers() {
        return schedulers;
    }

    public StandInWorlds worlds() {
        return worlds;
    }

    public Path workDir() {
        return workDir;
    }

    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return worlds.onlinePlayers();
    }

    @Override
    public Player getPlayer(UUID id) {
        return worlds.player(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        return worlds.playerExact(name);
    }

    @Override
    public Entity getEntity(UUID id) {
        return worlds.entity(id);
    }

    @Override
    public World getWorld(UUID id) {
        return worlds.world(id);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return worlds.createInventory(owner, size, title);
    }

    @Override
    public <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz) {
        return ItemTags.get(registry, tag, clazz);
    }

    @Override
    public boolean isOwnedByCurrentRegion(Location location) {
        return isPrimaryThread(); // off Folia, Paper answers whether this is the main thread
    }

    @Override
    public boolean isOwnedByCurrentRegion(Entity entity) {
        return isPrimaryThread(); // off Folia, Paper answers whether this is the main thread
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** A message as the console shows it: plain text, then each click action as {@code {click: value}}. */
    public static String messageText(Component message) {
        StringBuilder text = new StringBuilder(PlainTextComponentSerializer.plainText().serialize(message));
        appendClicks(message, text);
        return text.toString();
    }

    private static void appendClicks(Component component, StringBuilder text) {
        ClickEvent click = component.clickEvent();
        if (click != null) {
            text.append(" {click: ").append(click.value()).append('}');
        }
        component.children().forEach(child -> appendClicks(child, text));
    }

    /** A logger printing {@code [name] LEVEL: message} (and the first lines of a logged exception). */
    Logger newLogger(String name) {
        Logger result = Logger.getAnonymousLogger();
        result.setUseParentHandlers(false);
        result.setLevel(Level.INFO);
        result.addHandler(new Handler() {
            private final Formatter formatter = new Formatter() {
                @Override
                public String format(LogRecord record) {
                    return formatMessage(record);
                }
            };

            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    print("[" + name + "] " + record.getLevel().getName() + ": " + formatter.format(record));
                    if (record.getThrown() != null) {
                        trace(record.getThrown()).forEach(StandInServer.this::print);
                    }
                }
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
        return result;
    }

    /** The exception, its first stack frame and its causes (indented). */
    static List<String> trace(Throwable thrown) {
        List<String> lines = new ArrayList<>();
        Throwable cause = thrown;
        for (int depth = 0; cause != null && depth < 5; depth++, cause = cause.getCause()) {
            lines.add((depth == 0 ? "  " : "  Caused by: ") + cause);
            if (cause.getStackTrace().length > 0) {
                lines.add("    at " + cause.getStackTrace()[0]);
            }
        }
        return lines;
    }

    private static boolean permitted(CommandSender sender, PluginCommand command) {
        String permission = command.getPermission();
        return permission == null || permission.isEmpty()
                || Arrays.stream(permission.split(";")).anyMatch(sender::hasPermission);
    }

    private static boolean startsWithIgnoreCase(String text, String prefix) {
        return text.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    private void help() {
        print("A plain line is a command run by the console (e.g. workstation help). Verbs:");
        verbs.forEach((name, entry) -> print("  " + (entry.usage().startsWith(name) ? entry.usage()
                : (name + " " + entry.usage()).strip())));
    }

    private void as() {
        String[] parts = rawArgs.split(" ", 2);
        if (parts.length < 2 || parts[1].isBlank()) {
            throw new IllegalArgumentException("usage: as <player> <command line>");
        }
        Player player = worlds.playerExact(parts[0]);
        if (player == null) {
            throw new IllegalArgumentException("no online player named " + parts[0]);
        }
        dispatchCommand(player, parts[1].strip());
    }

    private void complete() {
        String[] parts = rawArgs.split(" ", 2);
        if (parts.length < 2) {
            throw new IllegalArgumentException("usage: complete <player|console> <partial command line>");
        }
        CommandSender sender = parts[0].equalsIgnoreCase("console") ? console : worlds.playerExact(parts[0]);
        if (sender == null) {
            throw new IllegalArgumentException("no online player named " + parts[0]);
        }
        List<String> completions = complete(sender, parts[1]);
        print("completions: " + (completions.isEmpty() ? "(none)" : String.join(", ", completions)));
    }

    private void tickVerb(List<String> args) {
        int n;
        try {
            n = args.isEmpty() ? 1 : Integer.parseInt(args.get(0));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("usage: tick [n]");
        }
        tick(n);
        print("ticked " + n + " (tick " + currentTick() + ")");
    }

    private void pluginVerb(List<String> args) {
        if (args.size() != 2) {
            throw new IllegalArgumentException("usage: plugin enable|disable|reload <Name>");
        }
        Plugin plugin = pluginManager.find(args.get(1));
        if (plugin == null) {
            throw new IllegalArgumentException("no plug-in named " + args.get(1));
        }
        switch (args.get(0).toLowerCase(Locale.ROOT)) {
            case "enable" -> pluginManager.enablePlugin(plugin);
            case "disable" -> pluginManager.disablePlugin(plugin);
            case "reload" -> {
                pluginManager.disablePlugin(plugin);
                pluginManager.enablePlugin(plugin);
            }
            default -> throw new IllegalArgumentException("usage: plugin enable|disable|reload <Name>");
        }
    }

    private void plugins() {
        Plugin[] all = pluginManager.getPlugins();
        print("Plug-ins (" + all.length + "):");
        for (Plugin plugin : all) {
            print("  " + plugin.getName() + " " + pluginManager.version(plugin) + " "
                    + (plugin.isEnabled() ? "enabled" : "disabled")
                    + (pluginManager.isBuiltin(plugin) ? " (built-in stand-in)" : ""));
        }
    }

    /** {@code StandInServer [--providers A,B,...] [--dir DIR] <plugin jar or classes folder>...} */
    public static void main(String[] args) throws IOException {
        List<String> providers = List.of();
        Path dir = Path.of("run");
        List<Path> plugins = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ((args[i].equals("--providers") || args[i].equals("--dir")) && i + 1 == args.length) {
                System.err.println("usage: StandInServer [--providers A,B,...] [--dir DIR] <plugin jar>...");
                System.exit(2);
            }
            switch (args[i]) {
                case "--providers" -> providers = Arrays.stream(args[++i].split(",")).map(String::strip)
                        .filter(name -> !name.isEmpty()).toList();
                case "--dir" -> dir = Path.of(args[++i]);
                default -> plugins.add(Path.of(args[i]));
            }
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        out.println("StandInServer: a stand-in for a Paper 1.21 server (not Paper), in " + dir.toAbsolutePath()
                + ". Type help for the verbs, stop to quit.");
        if (plugins.isEmpty()) {
            out.println("no plug-in to enable");
        }
        StandInServer server = start(dir, providers, plugins, out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.isStopped() && (line = in.readLine()) != null; ) {
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }
}

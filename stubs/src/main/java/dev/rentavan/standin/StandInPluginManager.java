// Part of the stand-in server (not Paper's code): the plugin manager of the stand-in server: loaded and built-in
// plug-ins with their enable/disable lifecycle, the event bus and the permission registry.
package dev.rentavan.standin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

/** Plug-ins, events and permissions of the stand-in server. */
public final class StandInPluginManager implements PluginManager {
    /** A known plug-in and what its plugin.yml said (built-ins have no loader, commands or permissions). */
    record Entry(JavaPlugin plugin, String version, List<String> depend, List<String> softdepend,
            List<PluginCommand> commands, List<Permission> permissions,
            StandInPluginLoader.PluginClassLoader loader) {
        boolean builtin() {
            return loader == null;
        }
    }

    private final StandInServer server;
    private final Map<String, Entry> plugins = new LinkedHashMap<>();
    private final List<Plugin> enabled = new ArrayList<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    // ---- plug-ins

    void addBuiltin(JavaPlugin plugin, String version) {
        add(new Entry(plugin, version, List.of(), List.of(), List.of(), List.of(), null));
        plugin.onLoad();
    }

    /** Loads a plug-in jar or classes folder; problems are logged. */
    void load(Path path) {
        try {
            Entry entry = StandInPluginLoader.load(server, path);
            try {
                add(entry);
            } catch (IllegalArgumentException e) {
                entry.loader().close();
                throw e;
            }
            entry.plugin().getLogger().info("Loading " + entry.plugin().getName() + " v" + entry.version());
            entry.plugin().onLoad();
        } catch (Exception | LinkageError e) {
            server.getLogger().log(Level.SEVERE, "Could not load '" + path + "': " + e.getMessage(), e);
        }
    }

    private void add(Entry entry) {
        String name = entry.plugin().getName();
        if (find(name) != null) {
            throw new IllegalArgumentException("Ambiguous plug-in name '" + name + "'");
        }
        plugins.put(name, entry);
    }

    /** Enables the named built-in plug-ins (in that order), then the loaded ones in depend/softdepend order. */
    void enableAll(List<String> providers) {
        for (String name : providers) {
            Plugin plugin = find(name);
            if (plugin == null || !entry(plugin).builtin()) {
                server.getLogger().warning("Unknown provider stand-in '" + name + "' (built-in: "
                        + plugins.values().stream().filter(Entry::builtin).map(e -> e.plugin().getName()).toList()
                        + ")");
            } else {
                enablePlugin(plugin);
            }
        }
        List<Entry> pending = new ArrayList<>(plugins.values().stream().filter(e -> !e.builtin()).toList());
        while (!pending.isEmpty()) {
            Set<String> waiting = new HashSet<>();
            pending.forEach(e -> waiting.add(e.plugin().getName()));
            Entry next = pending.stream()
                    .filter(e -> e.depend().stream().noneMatch(waiting::contains)
                            && e.softdepend().stream().noneMatch(waiting::contains))
                    .findFirst().orElse(pending.get(0));
            pending.remove(next);
            List<String> missing = next.depend().stream().filter(name -> !isPluginEnabled(name)).toList();
            if (missing.isEmpty()) {
                enablePlugin(next.plugin());
            } else {
                server.getLogger().severe("Could not enable " + next.plugin().getName() + " v" + next.version()
                        + ": missing dependencies " + missing);
            }
        }
    }

    /** Disables the enabled plug-ins, last enabled first. */
    void disableAll() {
        List<Plugin> order = new ArrayList<>(enabled);
        for (int i = order.size() - 1; i >= 0; i--) {
            disablePlugin(order.get(i));
        }
    }

    void closeLoaders() {
        for (Entry entry : plugins.values()) {
            if (entry.loader() != null) {
                try {
                    entry.loader().close();
                } catch (IOException ignored) {
                    // nothing left to do with it
                }
            }
        }
    }

    /** The loaded plug-ins' class loaders, in load order. */
    List<StandInPluginLoader.PluginClassLoader> loaders() {
        return plugins.values().stream().map(Entry::loader).filter(loader -> loader != null).toList();
    }

    /** The plug-in with this name, ignoring case, else null. */
    Plugin find(String name) {
        Entry exact = plugins.get(name);
        if (exact != null) {
            return exact.plugin();
        }
        return plugins.values().stream().map(Entry::plugin).filter(p -> p.getName().equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    String version(Plugin plugin) {
        Entry entry = plugins.get(plugin.getName());
        return entry != null && entry.plugin() == plugin ? entry.version() : "";
    }

    boolean isBuiltin(Plugin plugin) {
        return entry(plugin).builtin();
    }

    /** The plugin.yml command with this name or alias (ignoring case), else null. */
    PluginCommand command(String label) {
        return commands().stream().filter(command -> command.getName().equalsIgnoreCase(label)).findFirst()
                .or(() -> commands().stream().filter(command -> command.getAliases().stream()
                        .anyMatch(alias -> alias.equalsIgnoreCase(label))).findFirst())
                .orElse(null);
    }

    List<PluginCommand> commands() {
        return plugins.values().stream().flatMap(entry -> entry.commands().stream()).toList();
    }

    private Entry entry(Plugin plugin) {
        Entry entry = plugins.get(plugin.getName());
        if (entry == null || entry.plugin() != plugin) {
            throw new IllegalArgumentException("Plug-in " + plugin.getName() + " is not known to this server");
        }
        return entry;
    }

    /**
     * This is an exact, case-sensitive lookup; Bukkit's getPlugin first replaces spaces in the
     * name with underscores.
     */
    public Plugin getPlugin(String name) {
        Entry entry = plugins.get(name);
        return entry == null ? null : entry.plugin();
    }

    public Plugin[] getPlugins() {
        return plugins.values().stream().map(Entry::plugin).toArray(Plugin[]::new);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** onEnable, then PluginEnableEvent (unless the plug-in disabled itself); an exception disables it again. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        Entry entry = entry(plugin);
        for (Permission permission : entry.permissions()) {
            if (getPermission(permission.getName()) == null) {
                addPermission(permission);
            }
        }
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + entry.version());
        try {
            entry.plugin().setEnabled(true);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Enabling failed: " + plugin.getName() + " v"
                    + entry.version(), e);
            disablePlugin(plugin);
            return;
        }
        if (plugin.isEnabled()) {
            enabled.add(plugin);
            callEvent(new PluginEnableEvent(plugin));
        }
    }

    /** PluginDisableEvent while it is still enabled, onDisable, then cancels its tasks, listeners and services. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        Entry entry = entry(plugin);
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + entry.version());
        callEvent(new PluginDisableEvent(plugin));
        try {
            entry.plugin().setEnabled(false);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Disabling failed: " + plugin.getName() + " v"
                    + entry.version(), e);
        }
        // Tasks, services and event handlers are released as in Bukkit, but the plug-in's
        // plugin-messaging channels are not unregistered, unlike Bukkit's disable path.
        server.schedulers().cancel(plugin);
        HandlerList.unregisterAll(plugin);
        server.getServicesManager().unregisterAll(plugin);
        enabled.remove(plugin);
    }

    // ---- events

    /**
     * Registers the listener's {@code @EventHandler} methods (one Event parameter) on the handler list of the nearest
     * class declaring a static {@code getHandlerList()}; nothing is registered when one of them fails.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, which extends RuntimeException and
            // not IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        Map<RegisteredListener, HandlerList> registrations = new LinkedHashMap<>();
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                server.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method"
                        + " signature \"" + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> type = parameters[0].asSubclass(Event.class);
            HandlerList list = handlerList(type);
            method.setAccessible(true);
            registrations.put(new RegisteredListener(listener, (target, event) -> {
                if (type.isInstance(event)) {
                    method.invoke(target, event);
                }
            }, handler.priority(), plugin, handler.ignoreCancelled()), list);
        }
        registrations.forEach((registration, list) -> list.register(registration));
    }

    private static HandlerList handlerList(Class<? extends Event> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            Method getter;
            try {
                getter = c.getDeclaredMethod("getHandlerList");
            } catch (NoSuchMethodException e) {
                continue;
            }
            if (Modifier.isStatic(getter.getModifiers()) && getter.getParameterCount() == 0) {
                try {
                    getter.setAccessible(true);
                    return (HandlerList) getter.invoke(null);
                } catch (ReflectiveOperationException | ClassCastException e) {
                    throw new IllegalStateException("Cannot get the handler list of " + type.getName(), e);
                }
            }
        }
        // Bukkit throws IllegalPluginAccessException with this message; this stub throws
        // IllegalStateException instead.
        throw new IllegalStateException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }

    /** Calls the handlers of enabled plug-ins in priority order; a handler's exception is logged. */
    @Override
    public void callEvent(Event event) {
        // Events are delivered from whatever thread calls this. Bukkit instead throws
        // IllegalStateException when a synchronous event is called off the primary thread, and
        // this stub never consults isAsynchronous.
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) {
                continue;
            }
            try {
                registration.callEvent(event);
            } catch (Throwable e) {
                Throwable cause = e instanceof InvocationTargetException invocation ? invocation.getCause() : e;
                server.getLogger().log(Level.SEVERE, "A listener of " + event.getEventName() + " failed in "
                        + registration.getPlugin().getName() + " v" + version(registration.getPlugin()), cause);
            }
        }
    }

    // ---- permissions

    @Override
    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void addPermission(Permission permission) {
        String name = permission.getName().toLowerCase(Locale.ROOT);
        if (permissions.containsKey(name)) {
            throw new IllegalArgumentException("The permission " + name + " is already defined!");
        }
        permissions.put(name, permission);
    }

    @Override
    public void removePermission(Permission permission) {
        permissions.remove(permission.getName().toLowerCase(Locale.ROOT));
    }

    /**
     * Decides a permission for a subject: its explicit grant, else the children of its granted permissions
     * (recursively; a parent granted false inverts them), else the children of registered permissions whose default
     * applies to it, else the node's registered default, else (unregistered) whether it is an operator.
     */
    public boolean permissionValue(boolean op, Map<String, Boolean> grants, String node) {
        String name = node.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Boolean> grant : grants.entrySet()) {
            if (grant.getKey().equalsIgnoreCase(name)) {
                return grant.getValue();
            }
        }
        for (Map.Entry<String, Boolean> grant : grants.entrySet()) {
            Boolean inherited = inherited(grant.getKey(), grant.getValue(), name, new HashSet<>());
            if (inherited != null) {
                return inherited;
            }
        }
        for (Permission parent : permissions.values()) {
            if (!parent.getChildren().isEmpty() && parent.getDefault().getValue(op)) {
                Boolean inherited = inherited(parent.getName(), true, name, new HashSet<>());
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        Permission permission = getPermission(name);
        return permission == null ? op : permission.getDefault().getValue(op);
    }

    private Boolean inherited(String parentName, boolean parentValue, String node, Set<String> seen) {
        Permission parent = getPermission(parentName);
        if (parent == null || !seen.add(parent.getName().toLowerCase(Locale.ROOT))) {
            return null;
        }
        for (Map.Entry<String, Boolean> child : parent.getChildren().entrySet()) {
            boolean value = child.getValue() == parentValue;
            if (child.getKey().equalsIgnoreCase(node)) {
                return value;
            }
            Boolean deeper = inherited(child.getKey(), value, node, seen);
            if (deeper != null) {
                return deeper;
            }
        }
        return null;
    }
}

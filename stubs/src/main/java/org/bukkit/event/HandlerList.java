// Stand-in for the Paper 1.21 API type org.bukkit.event.HandlerList (not Paper's code): only what the plug-in calls.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The handlers of one event class, in priority order (then registration order). */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> handlers = new ArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    public synchronized void register(RegisteredListener listener) {
        int index = handlers.size();
        while (index > 0 && handlers.get(index - 1).getPriority().compareTo(listener.getPriority()) > 0) {
            index--;
        }
        handlers.add(index, listener);
    }

    public synchronized void unregister(Listener listener) {
        handlers.removeIf(h -> h.getListener() == listener);
    }

    public synchronized void unregister(Plugin plugin) {
        handlers.removeIf(h -> h.getPlugin() == plugin);
    }

    /** A snapshot, in call order. */
    public synchronized RegisteredListener[] getRegisteredListeners() {
        return handlers.toArray(new RegisteredListener[0]);
    }

    /** Removes the listener from every handler list. */
    public static void unregisterAll(Listener listener) {
        ALL.forEach(list -> list.unregister(listener));
    }

    /** Removes all of the plug-in's listeners from every handler list. */
    public static void unregisterAll(Plugin plugin) {
        ALL.forEach(list -> list.unregister(plugin));
    }

    /** Empties every handler list. */
    public static void unregisterAll() {
        for (HandlerList list : ALL) {
            synchronized (list) {
                list.handlers.clear();
            }
        }
    }
}

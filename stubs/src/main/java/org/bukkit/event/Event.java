// Stand-in for the Paper 1.21 API type org.bukkit.event.Event (not Paper's code): only what the plug-in calls.
package org.bukkit.event;

/** Base of all events; subclasses provide a static HandlerList and {@link #getHandlers()}. */
public abstract class Event {
    private String name;

    protected Event() {
    }

    protected Event(boolean isAsync) {
    }

    public String getEventName() {
        if (name == null) {
            name = getClass().getSimpleName();
        }
        return name;
    }

    public abstract HandlerList getHandlers();

    /** Whether an action of the event happens. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}

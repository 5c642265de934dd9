// Part of the stand-in server (not Paper's code): the services manager, through which plug-ins hand each other
// service objects (CustomWorkstations registers its CustomWorkstationsApi here).
package dev.rentavan.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Registered service providers; {@link #load} answers the highest priority one (first registered on a tie). */
public final class StandInServices implements ServicesManager {
    private record Registration(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) {
    }

    private final List<Registration> registrations = new ArrayList<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        registrations.add(new Registration(service, service.cast(provider), plugin, priority));
    }

    @Override
    public synchronized void unregisterAll(Plugin plugin) {
        registrations.removeIf(registration -> registration.plugin() == plugin);
    }

    @Override
    public synchronized <T> T load(Class<T> service) {
        return registrations.stream().filter(registration -> registration.service() == service)
                .max(Comparator.comparing(Registration::priority))
                .map(registration -> service.cast(registration.provider())).orElse(null);
    }
}

// Stand-in for the Bukkit API: the registered event handlers of every plug-in, in one list.
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public final class HandlerList {
    private static final List<Registration> REGISTERED = new CopyOnWriteArrayList<>();

    private HandlerList() {
    }

    public static void register(Registration registration) {
        REGISTERED.add(registration);
    }

    public static void unregisterAll(Plugin plugin) {
        REGISTERED.removeIf(registration -> registration.plugin() == plugin);
    }

    /**
     * In priority order; handlers of the same priority keep the order they were registered in.
     */
    public static List<Registration> getRegisteredListeners() {
        return REGISTERED.stream().sorted(Comparator.comparing(Registration::priority)).toList();
    }

    public record Registration(Plugin plugin, Listener listener, Method method, EventPriority priority,
                               boolean ignoreCancelled) {
    }
}

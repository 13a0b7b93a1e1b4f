// Stand-in for Paper's HandlerList: the registered @EventHandler methods, called when an event is fired.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public final class HandlerList {
    private record Handler(Listener listener, Method method, Plugin plugin) {}

    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    private HandlerList() {}

    public static void register(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1) {
                HANDLERS.add(new Handler(listener, m, plugin));
            }
        }
    }

    public static void unregisterAll(Listener listener) {
        HANDLERS.removeIf(h -> h.listener == listener);
    }

    /** What the server does when it disables a plug-in. */
    public static void unregisterAll(Plugin plugin) {
        HANDLERS.removeIf(h -> h.plugin == plugin);
    }

    /** Calls each handler whose parameter takes this event. */
    public static void call(Object event) {
        for (Handler h : HANDLERS) {
            if (!h.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e);
            }
        }
    }
}

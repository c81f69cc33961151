// Stand-in for Paper's org.bukkit.plugin.PluginManager: plug-ins by name, @EventHandler listeners, plugin.yml permissions.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, HandlerList list,
            EventPriority priority, boolean ignoreCancelled) {
    }

    /** A plugin.yml permission: who has it by default (true, false, op, not op) and its children. */
    private record Permission(String defaultValue, Map<String, Boolean> children) {
    }

    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugins.containsValue(plugin) && plugin.isEnabled();
    }

    /** Stand-in: adds a loaded plug-in and the permissions its plugin.yml declares. */
    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        plugin.getDescription().permissionEntries().forEach((node, body) -> {
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (body.get("children") instanceof Map<?, ?> map) {
                map.forEach((child, value) -> children.put(String.valueOf(child).toLowerCase(Locale.ROOT),
                        !Boolean.FALSE.equals(value)));
            }
            Object value = body.get("default");
            permissions.put(node.toLowerCase(Locale.ROOT),
                    new Permission(value == null ? "op" : String.valueOf(value).toLowerCase(Locale.ROOT), children));
        });
    }

    /** Stand-in: the permissions an operator or another player holds by plugin.yml defaults alone. */
    public synchronized Map<String, Boolean> defaultPermissions(boolean op) {
        Map<String, Boolean> granted = new LinkedHashMap<>();
        permissions.forEach((node, permission) -> {
            if (defaultValue(permission, op)) {
                grant(granted, node, true);
            }
        });
        return granted;
    }

    /** Stand-in: sets a node and, through plugin.yml children, the nodes under it. */
    public synchronized void grant(Map<String, Boolean> into, String node, boolean value) {
        into.put(node, value);
        Permission permission = permissions.get(node);
        if (permission != null) {
            permission.children().forEach((child, childValue) -> grant(into, child, childValue == value));
        }
    }

    /** Stand-in: the value of a node nobody set: its plugin.yml default, else operators only. */
    public synchronized boolean defaultValue(String node, boolean op) {
        Permission permission = permissions.get(node.toLowerCase(Locale.ROOT));
        return permission == null ? op : defaultValue(permission, op);
    }

    private static boolean defaultValue(Permission permission, boolean op) {
        return switch (permission.defaultValue()) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop", "!operator", "not operator" -> !op;
            default -> op;
        };
    }

    public void enablePlugin(Plugin plugin) {
        if (!plugin.isEnabled() && plugin instanceof JavaPlugin java) {
            // No PluginEnableEvent is fired after enabling, unlike the server.
            java.setEnabled(true);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled() && plugin instanceof JavaPlugin java) {
            // No PluginDisableEvent is fired in this stub, unlike the server.
            try {
                java.setEnabled(false);
            } catch (Throwable error) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), error);
            }
            Bukkit.getScheduler().cancelTasks(plugin);
            Bukkit.getServicesManager().unregisterAll(plugin);
            synchronized (this) {
                handlers.removeIf(handler -> handler.plugin() == plugin);
            }
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // IllegalStateException here, where the server throws IllegalPluginAccessException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        List<Handler> found = new ArrayList<>();
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName()
                        + " attempted to register an invalid EventHandler method signature \"" + method + "\"");
                continue;
            }
            HandlerList list = handlerList(method.getParameterTypes()[0]);
            if (list == null) {
                plugin.getLogger().severe("Unable to find handler list for event "
                        + method.getParameterTypes()[0].getName() + ". Static getHandlerList method required!");
                continue;
            }
            method.setAccessible(true);
            found.add(new Handler(plugin, listener, method, method.getParameterTypes()[0], list, annotation.priority(),
                    annotation.ignoreCancelled()));
        }
        synchronized (this) {
            handlers.addAll(found);
        }
    }

    /** The handler list that the event class, or the nearest super class, declares with a static getHandlerList. */
    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> current = type; current != null && current != Event.class; current = current.getSuperclass()) {
            try {
                Method method = current.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(method.getModifiers())) {
                    method.setAccessible(true);
                    return (HandlerList) method.invoke(null);
                }
            } catch (NoSuchMethodException absent) {
                // Look further up.
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }
        return null;
    }

    /**
     * As on the server: a handler gets the events that share its event class's handler list and are instances
     * of that class; LOWEST first and MONITOR last, each priority in order of registration.
     */
    public void callEvent(Event event) {
        // Unlike the server, nothing checks the thread: the server throws IllegalStateException
        // when an asynchronous event is fired on the main thread or a synchronous one off it.
        List<Handler> matching = new ArrayList<>();
        synchronized (this) {
            for (Handler handler : handlers) {
                if (handler.list() == event.getHandlers() && handler.type().isInstance(event)) {
                    matching.add(handler);
                }
            }
        }
        matching.sort(Comparator.comparing(Handler::priority));
        for (Handler handler : matching) {
            if (!handler.plugin().isEnabled()
                    || handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException error) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin().getDescription().getFullName(), error.getCause());
            } catch (IllegalAccessException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /** Stand-in: the plug-ins in the order they were added. */
    public synchronized List<Plugin> plugins() {
        return List.copyOf(plugins.values());
    }

    /** Stand-in: forgets every plug-in once the server has stopped. */
    public synchronized void clear() {
        plugins.clear();
        handlers.clear();
        permissions.clear();
    }
}

// Stand-in for Paper's org.bukkit.plugin.ServicesManager: services by type, highest priority first.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Unlike Bukkit, registering fires no ServiceRegisterEvent, and the unregister methods
        // fire no ServiceUnregisterEvent.
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        // Stable: among equal priorities the first registered stays first.
        providers.sort(Comparator.comparing((RegisteredServiceProvider<?> p) -> p.getPriority()).reversed());
    }

    public synchronized void unregisterAll(Plugin plugin) {
        providers.removeIf(provider -> provider.getPlugin() == plugin);
    }

    public synchronized void unregister(Class<?> service, Object provider) {
        providers.removeIf(registered -> registered.getService() == service && registered.getProvider() == provider);
    }

    public synchronized void unregister(Object provider) {
        providers.removeIf(registered -> registered.getProvider() == provider);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        for (RegisteredServiceProvider<?> provider : providers) {
            if (provider.getService() == service) {
                return (RegisteredServiceProvider<T>) provider;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> List<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> found = new ArrayList<>();
        for (RegisteredServiceProvider<?> provider : providers) {
            if (provider.getService() == service) {
                found.add((RegisteredServiceProvider<T>) provider);
            }
        }
        return found;
    }

    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    public boolean isProvidedFor(Class<?> service) {
        return getRegistration(service) != null;
    }
}

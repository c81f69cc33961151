// Stand-in for Plan's com.djrapitops.plan.extension.ExtensionService: only what LandWard calls.
package com.djrapitops.plan.extension;

import com.djrapitops.plan.extension.annotation.BooleanProvider;
import com.djrapitops.plan.extension.annotation.Conditional;
import com.djrapitops.plan.extension.annotation.NumberProvider;
import com.djrapitops.plan.extension.annotation.PluginInfo;
import com.djrapitops.plan.extension.annotation.StringProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers DataExtensions: reads their provider annotations and hands back a {@link Caller}
 * that asks the providers and keeps the latest values, per server and per player.
 */
public final class ExtensionService {
    private static volatile ExtensionService instance;
    private final Map<String, ExtensionCaller> callers = new ConcurrentHashMap<>();

    private ExtensionService() {
    }

    /** Throws IllegalStateException while Plan is not enabled. */
    public static ExtensionService getInstance() {
        ExtensionService service = instance;
        if (service == null) throw new IllegalStateException("ExtensionService has not been initialised yet");
        return service;
    }

    /**
     * Registers the extension in place of one registered before under the same plug-in name,
     * keeping the values stored for that name. Throws IllegalArgumentException for a class without {@code @PluginInfo} or a provider
     * method of the wrong shape.
     */
    public Optional<Caller> register(DataExtension extension) {
        PluginInfo info = extension.getClass().getAnnotation(PluginInfo.class);
        if (info == null) throw new IllegalArgumentException(extension.getClass().getName() + " has no @PluginInfo");
        List<Provider> providers = new ArrayList<>();
        for (Method method : extension.getClass().getMethods()) {
            Provider provider = Provider.of(method);
            if (provider != null) providers.add(provider);
        }
        providers.sort(Comparator.comparing(Provider::text));
        ExtensionCaller caller = new ExtensionCaller(extension, providers);
        // Values stored for the plug-in stay until the new caller updates them.
        ExtensionCaller previous = callers.put(info.name(), caller);
        if (previous != null) {
            caller.server = previous.server;
            caller.players.putAll(previous.players);
        }
        return Optional.of(caller);
    }

    public void unregister(DataExtension extension) {
        callers.values().removeIf(caller -> caller.extension == extension);
    }

    /** Stand-in hook: Plan enables. */
    public static void enable() {
        if (instance == null) instance = new ExtensionService();
    }

    /** Stand-in hook: forgets Plan and every extension (a new server starts). */
    public static void reset() {
        instance = null;
    }

    /**
     * Stand-in hook: the latest values by plug-in name, then by scope ("server" or the player's
     * name), then by provider text.
     */
    public static Map<String, Map<String, Map<String, Object>>> latestValues() {
        Map<String, Map<String, Map<String, Object>>> values = new TreeMap<>();
        ExtensionService service = instance;
        if (service == null) return values;
        service.callers.forEach((name, caller) -> {
            Map<String, Map<String, Object>> scopes = new LinkedHashMap<>();
            if (caller.server != null) scopes.put("server", caller.server);
            scopes.putAll(new TreeMap<>(caller.players));
            values.put(name, scopes);
        });
        return values;
    }

    private record Provider(Method method, String text, Class<?> returnType, String conditionName, String condition) {
        /** Null for a method without a provider annotation. */
        static Provider of(Method method) {
            String text;
            Class<?> returnType;
            String conditionName = "";
            if (method.getAnnotation(NumberProvider.class) instanceof NumberProvider number) {
                text = number.text();
                returnType = long.class;
            } else if (method.getAnnotation(StringProvider.class) instanceof StringProvider string) {
                text = string.text();
                returnType = String.class;
            } else if (method.getAnnotation(BooleanProvider.class) instanceof BooleanProvider bool) {
                text = bool.text();
                returnType = boolean.class;
                conditionName = bool.conditionName();
            } else {
                return null;
            }
            boolean playerParameter = method.getParameterCount() == 1
                    && (method.getParameterTypes()[0] == UUID.class || method.getParameterTypes()[0] == String.class);
            if (method.getReturnType() != returnType || Modifier.isStatic(method.getModifiers())
                    || (method.getParameterCount() != 0 && !playerParameter))
                throw new IllegalArgumentException("Provider method " + method + " must return " + returnType
                        + " and take nothing, the player's UUID or the player's name");
            Conditional conditional = method.getAnnotation(Conditional.class);
            return new Provider(method, text, returnType, conditionName, conditional == null ? null : conditional.value());
        }

        boolean forPlayer() {
            return method.getParameterCount() == 1;
        }
    }

    private static final class ExtensionCaller implements Caller {
        private final DataExtension extension;
        private final List<Provider> providers;
        private volatile Map<String, Object> server;
        private final Map<String, Map<String, Object>> players = new ConcurrentHashMap<>();

        ExtensionCaller(DataExtension extension, List<Provider> providers) {
            this.extension = extension;
            this.providers = providers;
        }

        @Override
        public void updatePlayerData(UUID playerUUID, String playerName) {
            players.put(playerName, values(true, playerUUID, playerName));
        }

        @Override
        public void updateServerData() {
            server = values(false, null, null);
        }

        /**
         * Asks each provider of the scope whose condition holds; a condition holds once its
         * boolean provider gave true, so passes repeat until no further provider can be asked.
         */
        private Map<String, Object> values(boolean forPlayer, UUID playerUUID, String playerName) {
            Map<String, Object> values = new LinkedHashMap<>();
            Set<String> trueConditions = new HashSet<>();
            Set<Provider> asked = new HashSet<>();
            boolean progress = true;
            while (progress) {
                progress = false;
                for (Provider provider : providers) {
                    if (provider.forPlayer() != forPlayer || asked.contains(provider)
                            || (provider.condition() != null && !trueConditions.contains(provider.condition()))) continue;
                    asked.add(provider);
                    progress = true;
                    Object value = call(provider, playerUUID, playerName);
                    values.put(provider.text(), value);
                    if (!provider.conditionName().isEmpty() && Boolean.TRUE.equals(value))
                        trueConditions.add(provider.conditionName());
                }
            }
            Map<String, Object> ordered = new LinkedHashMap<>();
            for (Provider provider : providers) if (values.containsKey(provider.text())) ordered.put(provider.text(), values.get(provider.text()));
            return ordered;
        }

        private Object call(Provider provider, UUID playerUUID, String playerName) {
            try {
                if (!provider.forPlayer()) return provider.method().invoke(extension);
                return provider.method().invoke(extension,
                        provider.method().getParameterTypes()[0] == UUID.class ? playerUUID : playerName);
            } catch (InvocationTargetException exception) {
                throw new IllegalStateException("Provider " + provider.method().getName() + " failed", exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}

// Stand-in for Plan's com.djrapitops.plan.capability.CapabilityService: only what LandWard calls.
package com.djrapitops.plan.capability;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Tells which parts of Plan's API this Plan offers, and who wants to hear when Plan enables. */
public final class CapabilityService {
    private static final Set<String> CAPABILITIES = Set.of("DATA_EXTENSION_VALUES");
    private static volatile CapabilityService instance;
    private final List<Consumer<Boolean>> enableListeners = new CopyOnWriteArrayList<>();

    private CapabilityService() {
    }

    /** Throws IllegalStateException while Plan is not enabled. */
    public static CapabilityService getInstance() {
        CapabilityService service = instance;
        if (service == null) throw new IllegalStateException("CapabilityService has not been initialised yet");
        return service;
    }

    public boolean hasCapability(String capabilityName) {
        return CAPABILITIES.contains(capabilityName);
    }

    /** The listener is called with true each time Plan enables (and with false when it disables). */
    public void registerEnableListener(Consumer<Boolean> enableListener) {
        enableListeners.add(enableListener);
    }

    /** Stand-in hook: Plan enables (or, with false, disables); the listeners hear it. */
    public static void enabled(boolean enabled) {
        if (enabled && instance == null) instance = new CapabilityService();
        CapabilityService service = instance;
        if (service == null) return;
        for (Consumer<Boolean> listener : service.enableListeners) listener.accept(enabled);
    }

    /** Stand-in hook: forgets Plan and its listeners (a new server starts). */
    public static void reset() {
        instance = null;
    }
}

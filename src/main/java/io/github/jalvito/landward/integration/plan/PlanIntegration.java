/*
 * Connects LandWard's Plan extension to Plan. register checks Plan's capability, registers right
 * away, and registers again on the global scheduler whenever Plan reports being enabled. A
 * successful registration stores the Caller, which refresh uses to push server data and then each
 * online player's data. unregister removes the extension and tolerates Plan being absent or
 * already gone.
 */
package io.github.jalvito.landward.integration.plan;

import com.djrapitops.plan.capability.CapabilityService;
import com.djrapitops.plan.extension.Caller;
import com.djrapitops.plan.extension.ExtensionService;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.console.LandWardConsole;

import java.util.Optional;

import org.bukkit.entity.Player;

/** Registers LandWard's Plan extension only when Plan's API is present and ready. */
public final class PlanIntegration {
    private static final String DATA_EXTENSION_VALUES = "DATA_EXTENSION_VALUES";

    private final LandWardPlugin plugin;
    private final LandWardPlanExtension extension;
    /**
     * Null until a registration returns a Caller. It is volatile because it is written by
     * registration and read by refresh, whose work runs on scheduler tasks.
     */
    private volatile Caller caller;

    public PlanIntegration(LandWardPlugin plugin, LandManager landManager) {
        this.plugin = plugin;
        this.extension = new LandWardPlanExtension(landManager);
    }

    public void register() {
        try {
            CapabilityService capabilities = CapabilityService.getInstance();
            if (!capabilities.hasCapability(DATA_EXTENSION_VALUES)) {
                plugin.console().info("Plan detected, but its DataExtension API is unavailable.", LandWardConsole.Tone.WARNING);
                return;
            }

            registerExtensionSafely();
            capabilities.registerEnableListener(enabled -> {
                if (enabled) {
                    // Register through the global scheduler rather than inside Plan's enable listener.
                    plugin.scheduler().global(this::registerExtensionSafely);
                }
            });
        } catch (NoClassDefFoundError ignored) {
            // Plan is optional; its API classes are not available.
        } catch (IllegalStateException exception) {
            plugin.console().info("Plan detected but is not ready yet; LandWard statistics were not registered.", LandWardConsole.Tone.WARNING);
        }
    }

    public void refresh() {
        // Until a registration has produced a Caller, refresh does nothing.
        if (caller == null) {
            return;
        }

        plugin.scheduler().global(() -> {
            // Reads the field again because it may have changed between scheduling this task and
            // running it.
            Caller current = caller;
            if (current == null) {
                return;
            }
            current.updateServerData();
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                // Each player's update runs on that player's own scheduler and uses the Caller
                // captured for this refresh.
                plugin.scheduler().player(player, () -> current.updatePlayerData(player.getUniqueId(), player.getName()));
            }
        });
    }

    public void unregister() {
        try {
            ExtensionService.getInstance().unregister(extension);
        } catch (NoClassDefFoundError | IllegalStateException ignored) {
            // Plan may have unloaded first, or was never loaded on this server.
        }
    }

    private void registerExtensionSafely() {
        try {
            Optional<Caller> registered = ExtensionService.getInstance().register(extension);
            // An empty result overwrites any earlier Caller with null, which turns later refresh
            // calls into no-ops.
            caller = registered.orElse(null);
            if (caller != null) {
                plugin.console().info("Plan integration enabled: LandWard statistics are available in its web panel.", LandWardConsole.Tone.SUCCESS);
                // Pushes initial statistics right after a successful registration.
                refresh();
            }
        } catch (IllegalStateException exception) {
            plugin.console().info("Plan detected but is not ready yet; LandWard statistics were not registered.", LandWardConsole.Tone.WARNING);
        }
    }
}

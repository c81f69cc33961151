/*
 * Builds an anvil menu view for a player with the reachability check off, so it can open without a
 * real anvil nearby. The title is set by reflection: first a title method taking a String, and if
 * that method is absent, one taking an Adventure Component. Any reflective failure is rethrown as
 * IllegalStateException carrying the unwrapped cause.
 */
package io.github.jalvito.landward.gui;

import java.lang.reflect.InvocationTargetException;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.inventory.view.builder.InventoryViewBuilder;
import org.bukkit.inventory.view.builder.LocationInventoryViewBuilder;

final class NativeAnvilInput {
    private NativeAnvilInput() {
    }

    static AnvilView create(Player player, String title) {
        LocationInventoryViewBuilder<AnvilView> builder = MenuType.ANVIL.builder().checkReachable(false);
        try {
            try {
                InventoryViewBuilder.class.getMethod("title", String.class).invoke(builder, title);
            } catch (NoSuchMethodException spigotSignatureAbsent) {
                InventoryViewBuilder.class.getMethod("title", Component.class).invoke(builder, Component.text(title));
            }
        } catch (ReflectiveOperationException exception) {
            Throwable cause = exception instanceof InvocationTargetException invocation
                    ? invocation.getCause()
                    : exception;
            throw new IllegalStateException("Could not configure native anvil title", cause);
        }
        return builder.build(player);
    }
}

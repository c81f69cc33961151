/*
 * forNumber picks one of eight glass pane colours for a safe zone number, counting from 1.
 * floorMod wraps any int: 1 gives purple, 8 brown, 9 purple again, and 0 brown.
 */
package io.github.jalvito.landward.gui;

import org.bukkit.Material;

/** Glass pane colours cycled across numbered safe zones. */
final class SafeZoneColors {
    private static final Material[] COLORS = {
        Material.PURPLE_STAINED_GLASS_PANE, Material.BLUE_STAINED_GLASS_PANE,
        Material.ORANGE_STAINED_GLASS_PANE, Material.MAGENTA_STAINED_GLASS_PANE,
        Material.YELLOW_STAINED_GLASS_PANE, Material.CYAN_STAINED_GLASS_PANE,
        Material.PINK_STAINED_GLASS_PANE, Material.BROWN_STAINED_GLASS_PANE
    };

    private SafeZoneColors() { }

    static Material forNumber(int number) {
        return COLORS[Math.floorMod(number - 1, COLORS.length)];
    }
}

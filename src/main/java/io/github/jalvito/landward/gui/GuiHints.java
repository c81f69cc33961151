/*
 * Builds GUI hint lore by turning message keys into text with the caller's message function.
 * setting picks description keys from a setting's icon material, then adds an optional scope line
 * and always ends with the toggle hint.
 */
package io.github.jalvito.landward.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

final class GuiHints {
    private GuiHints() {}

    static List<String> pvpUnavailable(Function<String, String> message) {
        return List.of(message.apply("gui.hint-pvp-disabled"));
    }

    static List<String> setting(String material, boolean safeZone, String scope,
                                Function<String, String> message) {
        List<String> keys = switch (material) {
            // The PvP description depends on whether the menu is for a safe zone.
            case "IRON_SWORD" -> List.of(safeZone ? "pvp-public" : "pvp-members", "world-pvp");
            case "IRON_PICKAXE" -> List.of("build");
            case "CHEST" -> List.of("containers");
            case "OAK_DOOR" -> List.of("doors-and-gates");
            case "OAK_SIGN" -> List.of("interactions");
            case "LEAD" -> List.of("entities-animals", "entities-objects", "entities-items", "other-rules");
            case "BEEF" -> List.of("passive-kills");
            case "ZOMBIE_HEAD" -> List.of("hostile-kills");
            case "CREEPER_SPAWN_EGG" -> List.of("hostile-spawns");
            // An unknown material throws instead of producing an empty hint.
            default -> throw new IllegalArgumentException("No setting description for " + material);
        };
        List<String> lore = new ArrayList<>();
        keys.forEach(key -> lore.add(message.apply("gui.hint-" + key)));
        // A null scope adds no scope line.
        if (scope != null) lore.add(message.apply("gui.hint-scope-" + scope));
        lore.add(message.apply("gui.management-toggle"));
        return lore;
    }
}

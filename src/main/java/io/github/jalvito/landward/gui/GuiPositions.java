/*
 * Holds the per-screen layout tables used by GuiLayout.open and packs items within rows. size and
 * overrides are both keyed by a profile string made of the holder kind and the screen name.
 * Overrides map template source slots to display slots. center then closes the gaps in each row
 * above the bottom once items missing from the template are dropped.
 */
package io.github.jalvito.landward.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GuiPositions {
    private GuiPositions() { }

    // Centers the present items of each row except the bottom one.
    static Map<Integer, Integer> center(Map<Integer, Integer> positions, Set<Integer> present, int size) {
        // Present sources start at their given slot, so bottom-row ones keep it; the upper rows
        // are rewritten below.
        Map<Integer, Integer> result = new HashMap<>();
        positions.forEach((source, slot) -> { if (present.contains(source)) result.put(source, slot); });
        for (int row = 0; row < size / 9 - 1; row++) {
            int start = row * 9;
            // Entries are sorted by target slot, which keeps their left-to-right order while the
            // gaps close.
            List<Map.Entry<Integer, Integer>> entries = positions.entrySet().stream()
                .filter(entry -> present.contains(entry.getKey()) && entry.getValue() >= start && entry.getValue() < start + 9)
                .sorted(Map.Entry.comparingByValue()).toList();
            // Pads on the left by half the free slots, rounded down. Six items in row 1 start at 9
            // + 1 = 10, and five start at 9 + 2 = 11.
            int first = start + (9 - entries.size()) / 2;
            for (int index = 0; index < entries.size(); index++) result.put(entries.get(index).getKey(), first + index);
        }
        return result;
    }

    /**
     * These screens shrink to three rows, and any other profile keeps the template's size.
     */
    static int size(String profile, int original) {
        return switch (profile) {
            case "player:MEMBER_MAIN" -> 27;
            case "player:SETTINGS", "admin:ADMIN_SETTINGS" -> 27;
            default -> original;
        };
    }

    /**
     * Keys are template slots and values are display slots. For example, player:WELCOME shows
     * template slot 13 at 11 and slot 22 at 13. Unknown profiles get no overrides.
     */
    static Map<Integer, Integer> overrides(String profile) {
        return switch (profile) {
            case "player:WELCOME" -> Map.of(13, 11, 22, 13);
            case "player:MAIN" -> Map.of(4, 4, 11, 10, 13, 11, 15, 12, 16, 13, 14, 14, 12, 15, 17, 22);
            case "player:MEMBER_MAIN" -> Map.of(4, 4, 13, 12, 14, 13, 15, 14);
            case "player:SETTINGS" -> Map.ofEntries(Map.entry(10, 0), Map.entry(19, 1), Map.entry(20, 2),
                Map.entry(23, 3), Map.entry(24, 4), Map.entry(21, 5), Map.entry(12, 6), Map.entry(11, 7),
                Map.entry(13, 8), Map.entry(37, 21), Map.entry(40, 22));
            case "player:MEMBER", "admin:ADMIN_MEMBER" -> Map.of(4, 11, 10, 12, 13, 13, 16, 14, 22, 15);
            case "admin:MAIN" -> Map.of(9, 3, 11, 4, 13, 5, 17, 21, 15, 23, 20, 22);
            case "admin:ADMIN_SETTINGS" -> Map.ofEntries(Map.entry(10, 0), Map.entry(14, 1), Map.entry(19, 2),
                Map.entry(20, 3), Map.entry(21, 4), Map.entry(15, 5), Map.entry(12, 6), Map.entry(11, 7),
                Map.entry(13, 8), Map.entry(37, 21), Map.entry(40, 22));
            case "admin:PLAYER_CLAIM_DETAILS" -> Map.of(10, 9, 12, 10, 14, 11, 16, 12, 18, 13, 20, 14, 22, 15, 23, 16);
            default -> Map.of();
        };
    }
}

// Stand-in for PlaceholderAPI's me.clip.placeholderapi.PlaceholderAPI: only what LandWard calls.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

/** Replaces {@code %<identifier>_<params>%} in text by asking the expansion registered under the identifier. */
public final class PlaceholderAPI {
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    /**
     * Each {@code %...%} whose identifier (the part before the first underscore) names a
     * registered expansion that answers non-null is replaced; any other is left as written.
     */
    public static String setPlaceholders(Player player, String text) {
        if (text == null) return null;
        StringBuilder result = new StringBuilder();
        int index = 0;
        while (index < text.length()) {
            int start = text.indexOf('%', index);
            int end = start < 0 ? -1 : text.indexOf('%', start + 1);
            if (end < 0) break;
            String replacement = value(player, text.substring(start + 1, end));
            if (replacement == null) {
                // The closing % may open the next placeholder.
                result.append(text, index, end);
                index = end;
            } else {
                result.append(text, index, start).append(replacement);
                index = end + 1;
            }
        }
        return result.append(text.substring(index)).toString();
    }

    private static String value(Player player, String placeholder) {
        int underscore = placeholder.indexOf('_');
        if (underscore <= 0) return null;
        PlaceholderExpansion expansion = EXPANSIONS.get(placeholder.substring(0, underscore).toLowerCase(Locale.ROOT));
        return expansion == null ? null : expansion.onRequest(player, placeholder.substring(underscore + 1));
    }

    /** Stand-in hook behind {@link PlaceholderExpansion#register()}. */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        EXPANSIONS.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    /** Stand-in hook: forgets every expansion (a new server starts). */
    public static void reset() {
        EXPANSIONS.clear();
    }
}

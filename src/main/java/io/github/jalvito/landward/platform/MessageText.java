/*
 * Builds chat components from strings using section-sign colour codes, adding click and hover
 * actions for the update prompt and for links.
 */
package io.github.jalvito.landward.platform;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class MessageText {
    private MessageText() {
    }

    public static Component legacy(String text) {
        // Only section-sign codes are read; ampersand codes stay as literal text.
        return LegacyComponentSerializer.legacySection().deserialize(text);
    }

    /**
     * The label is clickable only when updateAvailable is true. Clicking runs the claim update command,
     * and hovering shows hoverText. The message always comes before the label.
     */
    public static Component info(String message, String label, boolean updateAvailable, String hoverText) {
        // The label is parsed as its own component so the click and hover events attach to it
        // alone and not to the message in front.
        Component component = legacy(label);
        if (updateAvailable) {
            component = component
                    .clickEvent(ClickEvent.runCommand("/landward:claim update"))
                    .hoverEvent(HoverEvent.showText(legacy(hoverText)));
        }
        return legacy(message).append(component);
    }

    public static Component link(String label, String url) {
        // Clicking the label opens the URL, and the label's colour codes are applied.
        return legacy(label).clickEvent(ClickEvent.openUrl(url));
    }

    public static Component download(String url) {
        // Unlike link, the URL itself is the visible text, shown in aqua with no code parsing.
        return Component.text(url, NamedTextColor.AQUA).clickEvent(ClickEvent.openUrl(url));
    }
}

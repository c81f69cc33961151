/*
 * Writes plugin messages and a boxed startup banner to the server console, coloring them with
 * Adventure styles unless `console.colored-output` is false. Each public method builds one
 * Component and hands it to infoRaw or warningRaw, which both go through logComponent.
 * logComponent tries the server's component logger and otherwise logs a plain-text serialization
 * through the plugin's standard logger. The color flag is read from config on every call, so a
 * config change applies from the next message. The banner box lines up only when its methods run
 * in order: top, header, divider, any rows, then bottom.
 */
package io.github.jalvito.landward.console;

import io.github.jalvito.landward.LandWardPlugin;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Styled console output that falls back to plain text. */
public final class LandWardConsole {
    /**
     * Group 1 is the key inside a brace pair whose body is non-empty and holds no braces, so
     * "{count}" yields "count" and "{{a}}" matches only the inner "{a}".
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)}");
    /**
     * Character count between the left and right frame borders; every banner line is built or
     * padded to this width.
     */
    private static final int INNER_WIDTH = 54;
    /**
     * Labels are padded or cut to this many characters so that row values start in the same
     * column.
     */
    private static final int LABEL_WIDTH = 22;
    private static final TextColor FRAME = TextColor.color(0xD6A84B);
    private static final TextColor LAND = TextColor.color(0xFFD166);
    private static final TextColor WARD = TextColor.color(0x55D6BE);
    private static final TextColor VERSION = TextColor.color(0xFFF3B0);

    private final LandWardPlugin plugin;

    public LandWardConsole(LandWardPlugin plugin) { this.plugin = plugin; }

    public void info(String message, Tone tone) { infoRaw(component(message, tone)); }

    /**
     * Placeholder values take valueTone while the text around them is gray, when colors are on.
     */
    public void info(String template, Map<String, ?> placeholders, Tone valueTone) {
        infoRaw(template(template, placeholders, valueTone));
    }

    /**
     * Placeholder values are shown in the ERROR tone, and the line is logged at warn level.
     */
    public void warning(String template, Map<String, ?> placeholders) {
        warningRaw(template(template, placeholders, Tone.ERROR));
    }

    public void bannerTop() { infoRaw(frame("╔" + "═".repeat(INNER_WIDTH) + "╗")); }

    public void bannerHeader(String version) {
        // The inner line is " " + "LANDWARD" + spacing + version + " ", so spacing = 54 - 2 - 8 -
        // version length; "1.0.0" gives 39 and the row totals 54. The minimum of 1 keeps a gap
        // when the version is very long, which pushes the right border out of line.
        int spacing = Math.max(1, INNER_WIDTH - 2 - "LANDWARD".length() - version.length());
        Component line = Component.text("║ ", FRAME)
                .append(styled("LAND", LAND, true))
                .append(styled("WARD", WARD, true))
                .append(Component.text(" ".repeat(spacing)))
                .append(styled(version, VERSION, true))
                .append(Component.text(" ║", FRAME));
        // The plain variant keeps the same character layout, so the box stays aligned without
        // colors.
        infoRaw(colorsEnabled() ? line : Component.text("║ LANDWARD" + " ".repeat(spacing) + version + " ║"));
    }

    public void bannerDivider() { infoRaw(frame("╠" + "═".repeat(INNER_WIDTH) + "╣")); }

    public void bannerRow(String icon, String label, String value, Tone tone) {
        String fittedLabel = fit(label, LABEL_WIDTH);
        // The 3 counts the space after the border, the icon when it is one character, and the
        // space before the label. For example, a 22-wide label with the value "Enabled" gives used
        // = 32 and trailing = 22.
        int used = 3 + fittedLabel.length() + value.length();
        // A value too long for the row still gets one trailing space, and the right border then
        // overshoots.
        int trailing = Math.max(1, INNER_WIDTH - used);
        if (!colorsEnabled()) {
            infoRaw(Component.text("║ " + icon + " " + fittedLabel + value + " ".repeat(trailing) + "║"));
            return;
        }
        Component line = Component.text("║ ", FRAME)
                .append(styled(icon, tone.color, true))
                .append(Component.space())
                .append(Component.text(fittedLabel, NamedTextColor.GRAY))
                .append(styled(value, tone.color, true))
                .append(Component.text(" ".repeat(trailing)))
                .append(Component.text("║", FRAME));
        infoRaw(line);
    }

    public void bannerBottom() { infoRaw(frame("╚" + "═".repeat(INNER_WIDTH) + "╝")); }

    public void ready(String message) {
        if (!colorsEnabled()) { infoRaw(Component.text("✔ " + message)); return; }
        infoRaw(styled("✔ ", NamedTextColor.GREEN, true).append(styled(message, NamedTextColor.GREEN, true)));
    }

    private Component component(String message, Tone tone) {
        if (!colorsEnabled()) return Component.text(message);
        Component component = Component.text(message, tone.color);
        return tone.bold ? component.decorate(TextDecoration.BOLD) : component;
    }

    private Component frame(String text) {
        return colorsEnabled() ? Component.text(text, FRAME) : Component.text(text);
    }

    private Component styled(String text, TextColor color, boolean bold) {
        Component component = Component.text(text, color);
        return bold ? component.decorate(TextDecoration.BOLD) : component;
    }

    private void infoRaw(Component component) { logComponent("info", component); }

    private void warningRaw(Component component) { logComponent("warn", component); }

    // Uses the plugin's component logger when the server provides one, otherwise logs plain text.
    // The method is looked up on the public ComponentLogger interface: the logger's own class is
    // not public, so its methods can't be invoked reflectively.
    private void logComponent(String level, Component component) {
        try {
            // The getComponentLogger method is looked up by name on the plugin's runtime class. If
            // that method or the ComponentLogger class is missing, or the logger call itself
            // throws, the failure arrives as a ReflectiveOperationException and the message falls
            // back to plain logging.
            Object componentLogger = plugin.getClass().getMethod("getComponentLogger").invoke(plugin);
            Class.forName("net.kyori.adventure.text.logger.slf4j.ComponentLogger").getMethod(level, Component.class)
                    .invoke(componentLogger, component);
        } catch (ReflectiveOperationException ignored) {
            // The plain serializer drops all colors and bold, and keeps only the text.
            String message = PlainTextComponentSerializer.plainText().serialize(component);
            // Only "warn" maps to a warning, and any other level is logged as info.
            if ("warn".equals(level)) plugin.getLogger().warning(message);
            else plugin.getLogger().info(message);
        }
    }

    /**
     * The label is stripped first. One that reaches the width is cut to width - 2 characters plus
     * "… ", so a label of 22 or 30 characters becomes 20 characters + "… ". A shorter one such as
     * "Claims" is padded with 16 spaces. The width must be at least 2 or substring throws.
     */
    private String fit(String value, int width) {
        String trimmed = value.strip();
        if (trimmed.length() >= width) return trimmed.substring(0, width - 2) + "… ";
        return trimmed + " ".repeat(width - trimmed.length());
    }

    private Component template(String template, Map<String, ?> placeholders, Tone valueTone) {
        // With no placeholders, the whole template, braces included, is rendered in valueTone.
        if (placeholders.isEmpty()) return component(template, valueTone);
        // Plain path: literal replacement for each map entry. Keys that do not appear in the
        // template have no effect, and placeholders with no entry stay as written.
        if (!colorsEnabled()) {
            String rendered = template;
            for (Map.Entry<String, ?> placeholder : placeholders.entrySet()) {
                rendered = rendered.replace("{" + placeholder.getKey() + "}",
                        String.valueOf(placeholder.getValue()));
            }
            return Component.text(rendered);
        }

        TextComponent.Builder result = Component.text();
        Matcher matcher = PLACEHOLDER.matcher(template);
        int position = 0;
        // Example: "Loaded {count} lands" with count = 3 yields gray "Loaded ", then "3" in
        // valueTone, then gray " lands".
        while (matcher.find()) {
            result.append(Component.text(template.substring(position, matcher.start()), NamedTextColor.GRAY));
            Object value = placeholders.get(matcher.group(1));
            // A key that is absent from the map, or mapped to null, keeps its literal "{key}" text
            // in gray.
            if (value == null) {
                result.append(Component.text(matcher.group(), NamedTextColor.GRAY));
            } else {
                result.append(component(String.valueOf(value), valueTone));
            }
            position = matcher.end();
        }
        // Appends the text after the last placeholder, or the whole template when nothing matched.
        result.append(Component.text(template.substring(position), NamedTextColor.GRAY));
        return result.build();
    }

    private boolean colorsEnabled() {
        // Defaults to colored output when the key is missing from the config.
        return plugin.getConfig().getBoolean("console.colored-output", true);
    }

    /**
     * Each tone pairs a color with a bold flag. Only component() applies the flag, while bannerRow
     * uses the tone's color and always sets bold.
     */
    public enum Tone {
        MUTED(NamedTextColor.DARK_GRAY, false),
        BRAND(NamedTextColor.GOLD, true),
        INFO(NamedTextColor.AQUA, false),
        SUCCESS(NamedTextColor.GREEN, false),
        WARNING(NamedTextColor.YELLOW, false),
        ERROR(NamedTextColor.RED, false);

        private final NamedTextColor color;
        private final boolean bold;
        Tone(NamedTextColor color, boolean bold) { this.color = color; this.bold = bold; }
    }
}

// Stand-in server internals: the server's component loggers, which render components for the console in ANSI colours.
package io.github.jalvito.landward.standin;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;
import net.kyori.adventure.text.logger.slf4j.ComponentLoggerProvider;
import net.kyori.adventure.text.serializer.ansi.ANSIComponentSerializer;
import net.kyori.ansi.ColorLevel;

import org.slf4j.LoggerFactory;

/** Found by adventure as its ComponentLoggerProvider service; the console takes 24-bit colour. */
public final class ConsoleComponentLoggers implements ComponentLoggerProvider {
    private static final ANSIComponentSerializer CONSOLE = ANSIComponentSerializer.builder().colorLevel(ColorLevel.TRUE_COLOR).build();

    @Override
    public ComponentLogger logger(LoggerHelper helper, String name) {
        return helper.delegating(LoggerFactory.getLogger(name), CONSOLE::serialize);
    }
}

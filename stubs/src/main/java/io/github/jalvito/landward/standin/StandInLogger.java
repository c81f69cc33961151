// Stand-in server internals: a plug-in's logger, printing "[Name] LEVEL text" to the launcher's output, also for its SLF4J logger.
package io.github.jalvito.landward.standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

final class StandInLogger extends Logger {
    /** The java.util.logging logger of the same name, which SLF4J's binding logs to; it hands its lines on to this one. */
    private final Logger named;

    StandInLogger(String name, Consumer<String> output) {
        super(name, null);
        setUseParentHandlers(false);
        setLevel(Level.INFO);
        SimpleFormatter formatter = new SimpleFormatter();
        addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                StringBuilder text = new StringBuilder(formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text.append('\n').append(trace.toString().stripTrailing());
                }
                output.accept("[" + name + "] " + record.getLevel().getName() + " " + text);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        named = Logger.getLogger(name);
        named.setParent(this);
    }
}

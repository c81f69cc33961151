package io.github.jalvito.landward;

import io.github.jalvito.landward.standin.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Starts LandWard from target/classes on the stand-in server, as the launcher does, with update checks and
 * metrics off unless a test sets them; every call of {@link #run} is a launcher console line.
 */
public final class TestServer implements AutoCloseable {
    private final Path dir;
    private final Map<String, Object> settings = new LinkedHashMap<>();
    private final List<String> installs = new ArrayList<>();
    private Launcher launcher;

    public TestServer(Path dir) {
        this.dir = dir;
        set("updates.enabled", false);
        set("metrics.enabled", false);
    }

    /** Writes a config.yml value before the start; dotted keys become sections. */
    @SuppressWarnings("unchecked")
    public TestServer set(String key, Object value) {
        Map<String, Object> section = settings;
        String[] parts = key.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            section = (Map<String, Object>) section.computeIfAbsent(parts[i], _ -> new LinkedHashMap<String, Object>());
        }
        section.put(parts[parts.length - 1], value);
        return this;
    }

    /** Installs one of the stand-in plug-ins before LandWard starts. */
    public TestServer install(String plugin) {
        installs.add(plugin);
        return this;
    }

    public TestServer start() throws IOException {
        Path config = dir.resolve("plugins/LandWard/config.yml");
        if (!Files.exists(config)) {
            Files.createDirectories(config.getParent());
            Files.writeString(config, new Yaml().dump(settings));
        }
        launcher = new Launcher(dir, Path.of("target/classes"));
        installs.forEach(launcher::install);
        launcher.start();
        return this;
    }

    /** Starts the server and returns what it printed meanwhile: the start banner and log. */
    public String startPrinted() throws IOException {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            start();
        } finally {
            System.setOut(console);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Stops the server and starts it again on the same folder. */
    public TestServer restart() throws IOException {
        launcher.stop();
        return start();
    }

    /** Runs console lines, one tick after each, and returns all they printed. */
    public String run(String... lines) {
        StringBuilder output = new StringBuilder();
        for (String line : lines) {
            output.append(launcher.run(line));
        }
        return output.toString();
    }

    /** Creates a land for a player with none: the welcome menu, the name typed into the anvil, its result. */
    public String createLand(String player, String name) {
        return run("as " + player + " claim", "click " + player + " 12", "tick 2", "type " + player + " " + name,
                "click " + player + " 2", "tick 2");
    }

    public Launcher launcher() {
        return launcher;
    }

    @Override
    public void close() {
        launcher.stop();
    }
}

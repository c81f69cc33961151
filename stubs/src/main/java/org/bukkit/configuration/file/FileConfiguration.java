// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration: a configuration read from and saved to a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection implements Configuration {
    private final Map<String, List<String>> comments = new HashMap<>();
    private Configuration defaults;
    private boolean copyDefaults;
    private String header;

    protected FileConfiguration() {
        super();
    }

    /** Stand-in: comment lines by full path ("" for a blank line). */
    public Map<String, List<String>> comments() {
        return comments;
    }

    boolean copyDefaults() {
        return copyDefaults;
    }

    void copyDefaults(boolean value) {
        copyDefaults = value;
    }

    String header() {
        return header;
    }

    void header(String value) {
        header = value;
    }

    public abstract FileConfigurationOptions options();

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new YamlConfiguration();
        }
        defaults.set(path, value);
    }

    @Override
    public void setDefaults(Configuration defaults) {
        // Accepts null and clears the defaults, while Bukkit throws for null defaults.
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void save(String file) throws IOException {
        save(new File(file));
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        if (!file.exists()) {
            throw new java.io.FileNotFoundException(file.getPath());
        }
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        try (reader) {
            char[] buffer = new char[8192];
            for (int read; (read = reader.read(buffer)) > 0; ) {
                text.append(buffer, 0, read);
            }
        }
        loadFromString(text.toString());
    }
}

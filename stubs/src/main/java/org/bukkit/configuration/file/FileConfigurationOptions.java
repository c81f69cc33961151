// Stand-in for Paper's org.bukkit.configuration.file.FileConfigurationOptions: copyDefaults and the header.
package org.bukkit.configuration.file;

/**
 * Unlike Bukkit's, this does not extend MemoryConfigurationOptions and lacks pathSeparator and
 * parseComments.
 */
public class FileConfigurationOptions {
    private final FileConfiguration configuration;

    protected FileConfigurationOptions(FileConfiguration configuration) {
        this.configuration = configuration;
    }

    public FileConfiguration configuration() {
        return configuration;
    }

    public boolean copyDefaults() {
        return configuration.copyDefaults();
    }

    public FileConfigurationOptions copyDefaults(boolean value) {
        configuration.copyDefaults(value);
        return this;
    }

    public String header() {
        return configuration.header();
    }

    public FileConfigurationOptions header(String value) {
        configuration.header(value);
        return this;
    }
}

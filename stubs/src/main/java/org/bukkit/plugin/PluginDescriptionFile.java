// Stand-in for Paper's org.bukkit.plugin.PluginDescriptionFile: what plugin.yml says about a plug-in.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("plugin.yml is not a map");
        }
        yaml = new LinkedHashMap<>();
        map.forEach((key, value) -> yaml.put(String.valueOf(key), value));
        // Missing name, main or version throws IllegalArgumentException in this stub, while Bukkit
        // throws its checked InvalidDescriptionException and also rejects names with characters
        // other than letters, digits, underscores, dots, dashes and spaces.
        if (getName() == null || getMain() == null || getVersion() == null) {
            throw new IllegalArgumentException("plugin.yml needs name, main and version");
        }
    }

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        yaml = new LinkedHashMap<>(Map.of("name", pluginName, "version", pluginVersion, "main", mainClass));
    }

    private String text(String key) {
        Object value = yaml.get(key);
        return value == null ? null : value.toString();
    }

    private List<String> list(String key) {
        Object value = yaml.get(key);
        List<String> values = new ArrayList<>();
        if (value instanceof List<?> items) {
            items.forEach(item -> values.add(String.valueOf(item)));
        } else if (value != null) {
            values.add(value.toString());
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> sections(String key) {
        Map<String, Map<String, Object>> sections = new LinkedHashMap<>();
        if (yaml.get(key) instanceof Map<?, ?> map) {
            map.forEach((name, body) -> sections.put(String.valueOf(name),
                    body instanceof Map<?, ?> values ? (Map<String, Object>) values : new LinkedHashMap<>()));
        }
        return sections;
    }

    public String getName() {
        // The name comes back exactly as written here, while Bukkit replaces spaces in it with
        // underscores.
        return text("name");
    }

    public String getVersion() {
        return text("version");
    }

    public String getMain() {
        return text("main");
    }

    public String getDescription() {
        return text("description");
    }

    public String getWebsite() {
        return text("website");
    }

    public String getAPIVersion() {
        return text("api-version");
    }

    public List<String> getAuthors() {
        List<String> authors = list("author");
        authors.addAll(list("authors"));
        return authors;
    }

    public List<String> getDepend() {
        return list("depend");
    }

    public List<String> getSoftDepend() {
        return list("softdepend");
    }

    public Map<String, Map<String, Object>> getCommands() {
        return sections("commands");
    }

    /** Stand-in: the permissions section of plugin.yml, node by node. */
    public Map<String, Map<String, Object>> permissionEntries() {
        return sections("permissions");
    }

    public String getFullName() {
        return getName() + " v" + getVersion();
    }
}

// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration: real YAML through SnakeYAML, comments kept.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Unlike Bukkit's, this uses SafeConstructor and a plain Representer, so ConfigurationSerializable
 * values are neither built from their maps on load nor turned into maps on save.
 */
public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions(this);
    private final Constructor constructor;
    private final Yaml yaml;
    private List<String> footer = List.of();

    public YamlConfiguration() {
        LoaderOptions loader = new LoaderOptions();
        // Comments are always read and written here, while Bukkit skips them when
        // options().parseComments() is false.
        loader.setProcessComments(true);
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loader.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dumper = new DumperOptions();
        dumper.setProcessComments(true);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // The indent is fixed at 2 here, while Bukkit takes it from options().indent().
        dumper.setIndent(2);
        dumper.setSplitLines(false);
        constructor = new Constructor(loader);
        yaml = new Yaml(constructor, new Representer(dumper), dumper, loader);
    }

    /** Exposes SnakeYAML's node construction for single values. */
    private static final class Constructor extends SafeConstructor {
        Constructor(LoaderOptions options) {
            super(options);
        }

        Object value(Node node) {
            return constructObject(node);
        }
    }

    @Override
    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Node node;
        try {
            node = yaml.compose(new StringReader(contents));
        } catch (YAMLException error) {
            throw new InvalidConfigurationException(error.getMessage(), error);
        }
        map.clear();
        comments().clear();
        options.header(null);
        footer = List.of();
        if (node == null) {
            return;
        }
        if (!(node instanceof MappingNode mapping)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        // Comments above everything, or above the first key and ended by a blank line, are the header.
        List<CommentLine> header = mapping.getBlockComments() == null ? new ArrayList<>()
                : new ArrayList<>(mapping.getBlockComments());
        if (header.isEmpty() && !mapping.getValue().isEmpty()) {
            Node first = mapping.getValue().getFirst().getKeyNode();
            List<CommentLine> above = first.getBlockComments() == null ? List.of() : first.getBlockComments();
            for (int i = above.size() - 1; i >= 0; i--) {
                if (above.get(i).getCommentType() == CommentType.BLANK_LINE) {
                    header.addAll(above.subList(0, i));
                    first.setBlockComments(new ArrayList<>(above.subList(i + 1, above.size())));
                    break;
                }
            }
        }
        List<String> lines = commentText(header);
        while (!lines.isEmpty() && lines.getLast().isEmpty()) {
            lines.removeLast();
        }
        options.header(lines.isEmpty() ? null : String.join("\n", lines));
        // The footer stays private here, while Bukkit exposes it through options().getFooter() and
        // setFooter().
        footer = commentText(mapping.getEndComments());
        read(mapping, "");
    }

    private void read(MappingNode mapping, String prefix) {
        for (NodeTuple tuple : mapping.getValue()) {
            Node keyNode = tuple.getKeyNode();
            String key = keyNode instanceof ScalarNode scalar ? scalar.getValue()
                    : String.valueOf(constructor.value(keyNode));
            String path = prefix + key;
            // Only block comments above a key are kept, while Bukkit also keeps inline comments;
            // this stub drops them on load and never writes them.
            List<String> lines = commentText(keyNode.getBlockComments());
            if (!lines.isEmpty()) {
                comments().put(path, lines);
            }
            if (tuple.getValueNode() instanceof MappingNode nested) {
                createSection(path);
                read(nested, path + ".");
            } else {
                set(path, constructor.value(tuple.getValueNode()));
            }
        }
    }

    private static List<String> commentText(List<CommentLine> lines) {
        List<String> text = new ArrayList<>();
        if (lines != null) {
            for (CommentLine line : lines) {
                String value = line.getCommentType() == CommentType.BLANK_LINE ? "" : line.getValue();
                text.add(value.startsWith(" ") ? value.substring(1) : value);
            }
        }
        return text;
    }

    @Override
    public String saveToString() {
        MappingNode root = write(this, "");
        StringBuilder out = new StringBuilder();
        if (options.header() != null && !options.header().isEmpty()) {
            for (String line : options.header().split("\n", -1)) {
                out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            out.append('\n');
        }
        if (!root.getValue().isEmpty()) {
            StringWriter writer = new StringWriter();
            yaml.serialize(root, writer);
            out.append(writer);
        } else if (!out.isEmpty()) {
            out.setLength(out.length() - 1);
        }
        for (String line : footer) {
            out.append(line.isEmpty() ? "" : "# " + line).append('\n');
        }
        return out.toString();
    }

    private MappingNode write(ConfigurationSection section, String prefix) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            String path = prefix + entry.getKey();
            Node keyNode = yaml.represent(entry.getKey());
            List<String> lines = getComments(path);
            if (!lines.isEmpty()) {
                List<CommentLine> block = new ArrayList<>();
                for (String line : lines) {
                    block.add(line.isEmpty() ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                            : new CommentLine(null, null, " " + line, CommentType.BLOCK));
                }
                keyNode.setBlockComments(block);
            }
            Node valueNode = entry.getValue() instanceof ConfigurationSection nested ? write(nested, path + ".")
                    : yaml.represent(entry.getValue());
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(org.yaml.snakeyaml.nodes.Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
        } catch (FileNotFoundException ignored) {
            // A missing file reads as an empty configuration.
        } catch (IOException | InvalidConfigurationException error) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, error);
        }
        return configuration;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(reader);
        } catch (IOException | InvalidConfigurationException error) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", error);
        }
        return configuration;
    }
}

// Stand-in for the Paper 1.21 API type org.bukkit.configuration.file.YamlConfiguration (not Paper's code): only what the plug-in calls.
package org.bukkit.configuration.file;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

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
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * YAML file configuration on SnakeYAML's node tree: mappings become sections, other nodes plain values;
 * a key's block comments and its inline comment are kept with the key and written back by {@link #saveToString()}.
 */
public class YamlConfiguration extends FileConfiguration {

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        // Alias and code-point limits stay at SnakeYAML's defaults, while Bukkit raises both to
        // Integer.MAX_VALUE, so large or alias-heavy text that loads under Bukkit can fail here.
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setProcessComments(options().parseComments());
        Values values = new Values(loaderOptions);
        try {
            Node node = new Yaml(loaderOptions).compose(new StringReader(contents));
            if (node != null && !(node instanceof MappingNode)) {
                throw new InvalidConfigurationException("Top level is not a map");
            }
            for (String key : getKeys(false)) {
                set(key, null);
            }
            // No header or footer is split off as Bukkit does; leading comments stay as block
            // comments of the first key.
            if (node != null) {
                read(this, (MappingNode) node, values);
            }
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception);
        }
    }

    private static void read(ConfigurationSection section, MappingNode node, Values values) {
        values.flatten(node);
        for (NodeTuple tuple : node.getValue()) {
            String key = String.valueOf(values.construct(tuple.getKeyNode()));
            Node value = tuple.getValueNode();
            if (value instanceof MappingNode mapping) {
                read(section.createSection(key), mapping, values);
            } else {
                section.set(key, values.construct(value));
            }
            section.setComments(key, lines(tuple.getKeyNode().getBlockComments()));
            List<String> inline = lines(tuple.getKeyNode().getInLineComments());
            inline.addAll(lines(value.getInLineComments()));
            section.setInlineComments(key, inline);
        }
    }

    private static List<String> lines(List<CommentLine> comments) {
        List<String> lines = new ArrayList<>();
        if (comments != null) {
            for (CommentLine comment : comments) {
                String text = comment.getValue();
                lines.add(comment.getCommentType() == CommentType.BLANK_LINE ? null
                        : text.startsWith(" ") ? text.substring(1) : text);
            }
        }
        return lines;
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        // Comments are always written here, whereas Bukkit writes them only when the options'
        // parseComments is on.
        options.setProcessComments(true);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setSplitLines(false);
        Representer representer = new Representer(options);
        MappingNode node = write(this, representer);
        if (node.getValue().isEmpty()) {
            return "";
        }
        StringWriter text = new StringWriter();
        new Yaml(representer, options).serialize(node, text);
        return text.toString();
    }

    private static MappingNode write(ConfigurationSection section, Representer representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            Node keyNode = representer.represent(key);
            Node valueNode = value instanceof ConfigurationSection child
                    ? write(child, representer)
                    : representer.represent(value);
            keyNode.setBlockComments(comments(section.getComments(key), CommentType.BLOCK));
            (valueNode instanceof ScalarNode ? valueNode : keyNode)
                    .setInLineComments(comments(section.getInlineComments(key), CommentType.IN_LINE));
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    private static List<CommentLine> comments(List<String> lines, CommentType type) {
        List<CommentLine> comments = new ArrayList<>();
        for (String line : lines) {
            comments.add(line == null
                    ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, " " + line, type));
        }
        return comments;
    }

    /** Builds plain Java values (String, Integer, Long, Double, Boolean, List, Map...) from nodes. */
    private static final class Values extends SafeConstructor {

        Values(LoaderOptions options) {
            super(options);
        }

        Object construct(Node node) {
            return constructObject(node);
        }

        void flatten(MappingNode node) {
            flattenMapping(node);
        }
    }
}

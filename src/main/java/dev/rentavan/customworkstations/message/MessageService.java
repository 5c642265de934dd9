/*
 * Holds named MiniMessage templates and renders them into Adventure components that can be sent to
 * command senders. Templates load from a config section or a map in two steps. prepare builds an
 * immutable bundle with the "prefix" entry split off, and install then swaps that bundle in with a
 * single volatile write, so readers see either the old bundle or the new one as a whole.
 */
package dev.rentavan.customworkstations.message;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;

public final class MessageService {
    private final MiniMessage miniMessage = MiniMessage.builder().strict(true).build();
    /**
     * Starting with an empty bundle lets component and format work before any reload, giving the
     * missing-message text for every key.
     */
    private volatile MessageBundle bundle = new MessageBundle("", Map.of());

    public void reload(ConfigurationSection section) {
        Map<String, String> loaded = new HashMap<>();
        if (section != null) {
            // Only direct keys are read, and only entries holding strings are kept, so nested
            // sections and numbers are dropped.
            for (String key : section.getKeys(false)) {
                if (section.isString(key)) {
                    loaded.put(key, section.getString(key, ""));
                }
            }
        }
        reload(loaded);
    }

    public void reload(Map<String, String> values) { install(prepare(values)); }

    /** Builds a message bundle, taking the "prefix" entry apart, without changing the live bundle. */
    public PreparedMessages prepare(Map<String, String> values) {
        Objects.requireNonNull(values, "values");
        Map<String, String> loaded = new LinkedHashMap<>(values);
        // Removing the prefix keeps it out of the message map, so looking up the key "prefix"
        // gives the missing-message text.
        String prefix = loaded.remove("prefix");
        return new PreparedMessages(new MessageBundle(prefix == null ? "" : prefix, Map.copyOf(loaded)));
    }

    /** Makes a prepared message bundle live in one volatile write. */
    public void install(PreparedMessages prepared) { bundle = Objects.requireNonNull(prepared, "prepared").bundle; }

    public void send(CommandSender sender, String key, TagResolver... resolvers) { sender.sendMessage(component(key, resolvers)); }

    public Component component(String key, TagResolver... resolvers) {
        // Reading the volatile field once keeps the prefix and the template from the same bundle
        // even if install runs at the same time.
        MessageBundle current = bundle;
        return deserialize(current.prefix() + template(current, key), resolvers);
    }

    /**
     * Unlike component, this adds no prefix.
     */
    public Component format(String key, TagResolver... resolvers) {
        return deserialize(template(bundle, key), resolvers);
    }

    public Component parse(String input) { return miniMessage.deserialize(input); }
    public Component parse(String input, TagResolver... resolvers) { return miniMessage.deserialize(input, TagResolver.resolver(resolvers)); }
    /**
     * The value is inserted as literal text, so tags inside it are not parsed.
     */
    public static TagResolver value(String name, String value) { return Placeholder.unparsed(name, value); }

    private Component deserialize(String template, TagResolver... resolvers) {
        return miniMessage.deserialize(template, TagResolver.resolver(resolvers));
    }

    private String template(MessageBundle bundle, String key) {
        return bundle.messages().getOrDefault(key, "<red>Missing message: " + key + "</red>");
    }

    private record MessageBundle(String prefix, Map<String, String> messages) { }

    /** Message templates prepared to be made live with {@link #install}. */
    public static final class PreparedMessages {
        private final MessageBundle bundle;
        /**
         * With a private constructor, only prepare can create instances.
         */
        private PreparedMessages(MessageBundle bundle) { this.bundle = bundle; }
    }
}

/*
 * Rewrites provider-neutral <glyph:namespace:id> and <shift:offset> tags in title templates into
 * the machine provider's own syntax. Glyph tags are rewritten first, then shift tags. ItemsAdder
 * gets colon-wrapped tokens, Nexo, Oraxen and CraftEngine get escaped tags, and imported or
 * vanilla machines drop the tag.
 */
package dev.rentavan.customworkstations.menu;

import dev.rentavan.customworkstations.config.ProviderId;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ProviderTitleMarkup {

    /**
     * Namespace and id allow only lowercase letters, digits, underscore, dot and hyphen, and the
     * id may also contain slashes. Tags that don't match pass through unchanged.
     */
    private static final Pattern GLYPH = Pattern.compile("<glyph:([a-z0-9_.-]+):([a-z0-9_./-]+)>");
    /**
     * For example, <shift:-12> captures "-12", which becomes ":offset_-12:" for ItemsAdder.
     */
    private static final Pattern SHIFT = Pattern.compile("<shift:([+-]?\\d+)>");

    private ProviderTitleMarkup() {}

    static String adapt(String title, ProviderId provider) {
        String withGlyphs = replace(title, GLYPH, match -> glyph(
                provider,
                match.group(1),
                match.group(2)));
        return replace(withGlyphs, SHIFT, match -> shift(provider, match.group(1)));
    }

    private static String glyph(ProviderId provider, String namespace, String id) {
        return switch (provider) {
            // Only CraftEngine keeps the namespace. For example, <glyph:pack:heart> becomes
            // ":heart:" for ItemsAdder, "\<glyph:heart>" for Nexo and "\<image:pack:heart>" for
            // CraftEngine.
            case ITEMSADDER -> ":" + id + ":";
            case NEXO -> literalTag("glyph:" + id);
            case ORAXEN -> literalTag("glyph:" + id);
            case CRAFTENGINE -> literalTag("image:" + namespace + ":" + id);
            case IMPORTED, VANILLA -> "";
        };
    }

    private static String shift(ProviderId provider, String offset) {
        return switch (provider) {
            case ITEMSADDER -> ":offset_" + offset + ":";
            case NEXO -> literalTag("shift:" + offset);
            case ORAXEN -> literalTag("shift:" + offset);
            case CRAFTENGINE -> literalTag("shift:" + offset);
            case IMPORTED, VANILLA -> "";
        };
    }

    // Escaped so MiniMessage keeps the tag as literal text.
    private static String literalTag(String contents) {
        return "\\<" + contents + ">";
    }

    /**
     * quoteReplacement is needed because the replacements contain backslashes, which
     * appendReplacement would otherwise treat as escapes. appendTail copies the text after the
     * last match unchanged.
     */
    private static String replace(String input, Pattern pattern, Function<Matcher, String> replacement) {
        Matcher matcher = pattern.matcher(input);
        StringBuilder builder = new StringBuilder(input.length());
        while (matcher.find()) {
            matcher.appendReplacement(
                    builder,
                    Matcher.quoteReplacement(replacement.apply(matcher)));
        }
        matcher.appendTail(builder);
        return builder.toString();
    }
}

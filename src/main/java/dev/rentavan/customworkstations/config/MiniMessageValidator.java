/*
 * Checks operator-written MiniMessage text by parsing it in strict mode and throwing away the
 * result, so a malformed value shows up as an exception from the deserializer. Titles are parsed
 * with the machine, ingredient, page and pages tags resolved, so those four tags count as known.
 */
package dev.rentavan.customworkstations.config;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Shared strict MiniMessage validation for operator-authored template fragments.
 */
public final class MiniMessageValidator {
    /**
     * Unparsed placeholders insert literal text, so the values given here cannot add tags of their
     * own.
     */
    private static final TagResolver TITLE_PLACEHOLDERS = TagResolver.resolver(
            Placeholder.unparsed("machine", "machine"),
            Placeholder.unparsed("ingredient", "ingredient"),
            Placeholder.unparsed("page", "1"),
            Placeholder.unparsed("pages", "1"));

    private static final MiniMessage STRICT =
            MiniMessage.builder().strict(true).build();

    private MiniMessageValidator() {
    }

    public static void validate(String value) {
        // Throws from MiniMessage's strict parsing on malformed markup; a normal return means the
        // text is accepted.
        STRICT.deserialize(value);
    }

    /** Validates a title using the complete set of dynamic title placeholders. */
    public static void validateTitle(String value) {
        STRICT.deserialize(value, TITLE_PLACEHOLDERS);
    }
}

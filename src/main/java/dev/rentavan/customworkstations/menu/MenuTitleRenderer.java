/*
 * Builds the inventory title for a workstation menu or its search screen. The view picks the
 * machine's configured title template, or a built-in MiniMessage default when that value is null.
 * ProviderTitleMarkup then rewrites the template for the machine's item provider. It is parsed
 * with placeholders for the machine name, the selected ingredient and one-based page numbers. The
 * session overloads read these values from a WorkstationSession and map a selected category id to
 * that category's ingredient item id.
 */
package dev.rentavan.customworkstations.menu;

import dev.rentavan.customworkstations.config.MachineDefinition;
import dev.rentavan.customworkstations.config.MenuTitles;
import dev.rentavan.customworkstations.message.MessageService;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

final class MenuTitleRenderer {

    private static final String DEFAULT_WORKSTATION = "<dark_gray>Custom Workstation</dark_gray>";
    private static final String DEFAULT_CATALOG = "<dark_gray>Recipe Catalog</dark_gray>";
    private static final String DEFAULT_SEARCH = "<dark_gray>Search</dark_gray>";

    private final MessageService messages;

    MenuTitleRenderer(MessageService messages) {
        this.messages = messages;
    }

    /**
     * Assumes page index 0 of 1 page, so both <page> and <pages> render as "1".
     */
    Component render(MachineDefinition machine, MenuView view, String selectedIngredientId) {
        return render(machine, view, selectedIngredientId, 0, 1);
    }

    Component render(
            MachineDefinition machine,
            MenuView view,
            String selectedIngredientId,
            int pageIndex,
            int pageCount) {
        MenuTitles titles = machine.menuTitles();
        // The switch has no default branch, so adding a MenuView constant fails compilation until
        // a title is chosen here. Both catalog views fall back to DEFAULT_CATALOG.
        String title = switch (view) {
            case WORKSTATION -> fallback(titles.workstation(), DEFAULT_WORKSTATION);
            case CATALOG_CATEGORIES -> fallback(titles.recipeCatalog(), DEFAULT_CATALOG);
            case CATALOG_RECIPES -> fallback(titles.recipeDetails(), DEFAULT_CATALOG);
        };
        return renderTemplate(machine, title, selectedIngredientId, pageIndex, pageCount);
    }

    Component search(MachineDefinition machine, String ingredientId, int pageIndex, int pageCount) {
        String title = fallback(machine.menuTitles().search(), DEFAULT_SEARCH);
        return renderTemplate(machine, title, ingredientId, pageIndex, pageCount);
    }

    private Component renderTemplate(
            MachineDefinition machine,
            String template,
            String selectedIngredientId,
            int pageIndex,
            int pageCount) {
        // Adapting comes before parsing, so provider-neutral glyph and shift tags reach
        // MiniMessage already in provider syntax.
        String adapted = ProviderTitleMarkup.adapt(template, machine.provider());
        // Only <machine> is a parsed component. The ingredient and page values are unparsed, so
        // ids and numbers appear as plain text. A null ingredient becomes empty. The page index is
        // clamped and shown one-based: -3 gives "1" and 2 gives "3". A pageCount of 0 shows as
        // "1".
        TagResolver resolver = TagResolver.resolver(
                Placeholder.component("machine", messages.parse(machine.displayName())),
                Placeholder.unparsed("ingredient", selectedIngredientId == null
                        ? ""
                        : selectedIngredientId),
                Placeholder.unparsed("page", Integer.toString(Math.max(0, pageIndex) + 1)),
                Placeholder.unparsed("pages", Integer.toString(Math.max(1, pageCount))));
        return messages.parse(adapted, resolver);
    }

    Component render(WorkstationSession session) {
        return render(session.machine(), session.view(), ingredient(session), session.page(), session.pageCount());
    }

    Component search(WorkstationSession session) {
        return search(session.machine(), ingredient(session), session.page(), session.pageCount());
    }

    /**
     * If the selected input id names a catalog category, that category's ingredient item id is
     * used. Otherwise the raw id is used, and no selection gives an empty string.
     */
    private String ingredient(WorkstationSession session) {
        String selectedInputId = session.selectedInputId();
        if (selectedInputId == null) {
            return "";
        }
        return session.catalog().category(selectedInputId)
                .map(category -> category.ingredient().itemId())
                .orElse(selectedInputId);
    }

    /**
     * Only null triggers the fallback, so an empty configured title stays empty.
     */
    private String fallback(String value, String fallback) {
        return value == null ? fallback : value;
    }
}

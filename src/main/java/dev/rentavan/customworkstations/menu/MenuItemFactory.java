/*
 * Builds the item stacks shown in workstation menus: layout controls, craft and catalog outputs,
 * ingredient and category icons, barrier placeholders, and the search test for ingredients. Items
 * come from the ProviderRegistry, get bold names and preview lore, and pass through mark, which
 * returns a copy tagged with the session id under the "menu_preview" key. Text comes from
 * MessageService keys, with singular or plural keys chosen by count. control also wraps other
 * runtime failures in ProviderItemException.
 */
package dev.rentavan.customworkstations.menu;

import dev.rentavan.customworkstations.catalog.CatalogCategory;
import dev.rentavan.customworkstations.config.IngredientDefinition;
import dev.rentavan.customworkstations.config.IngredientReference;
import dev.rentavan.customworkstations.config.ItemTagReference;
import dev.rentavan.customworkstations.config.OutputDefinition;
import dev.rentavan.customworkstations.config.RecipeOutput;
import dev.rentavan.customworkstations.config.layout.Icon;
import dev.rentavan.customworkstations.message.MessageService;
import dev.rentavan.customworkstations.provider.ProviderItemException;
import dev.rentavan.customworkstations.provider.ProviderRegistry;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

final class MenuItemFactory {

    private final ProviderRegistry providers;
    private final MessageService messages;
    /**
     * Key of the string tag that holds the session id on every marked item.
     */
    private final NamespacedKey previewKey;

    MenuItemFactory(Plugin plugin, ProviderRegistry providers, MessageService messages) {
        this.providers = providers;
        this.messages = messages;
        this.previewKey = new NamespacedKey(plugin, "menu_preview");
    }

    ItemStack control(WorkstationSession session, Icon icon, int pageIndex, int pageCount)
            throws ProviderItemException {
        try {
            ItemStack item = providers.createIcon(icon, 1);
            ItemMeta meta = item.getItemMeta();
            // Name and lore are optional in the icon; when either is absent, whatever the
            // provider's item already carries is kept.
            if (icon.name() != null) {
                meta.displayName(messages.parse(resolve(icon.name(), pageIndex, pageCount)));
            }
            if (!icon.lore().isEmpty()) {
                meta.lore(icon.lore().stream()
                        .map(line -> messages.parse(resolve(line, pageIndex, pageCount)))
                        .toList());
            }
            item.setItemMeta(meta);
            return mark(session, item);
        } catch (ProviderItemException exception) {
            throw exception;
        } catch (RuntimeException | LinkageError exception) {
            throw new ProviderItemException("Could not build the configured layout icon", exception);
        }
    }

    ItemStack craftOutput(WorkstationSession session, RecipeOutput choice) throws ProviderItemException {
        ItemStack item = output(session, choice.output());
        // The lore reads: a blank line, the cost, the number of crafts the current input allows,
        // another blank line, then the click and shift-click hints.
        setPreviewLore(item, List.of(
                cost(session, choice),
                messages.format("craft-available", MessageService.value(
                        "crafts", Integer.toString(availableCrafts(session, choice)))),
                Component.empty(),
                messages.format("craft-click"),
                messages.format("craft-shift-click")));
        return mark(session, item);
    }

    ItemStack category(WorkstationSession session, CatalogCategory category) throws ProviderItemException {
        return category(session, category, 0L);
    }

    ItemStack category(WorkstationSession session, CatalogCategory category, long variant)
            throws ProviderItemException {
        // Category icons reuse the ingredient icon and add the tag description plus a result
        // count.
        ItemStack item = ingredientBase(session, category.ingredient(), variant);
        List<Component> lore = new ArrayList<>(tagDescription(category.ingredient()));
        // Exactly one entry picks the singular message key; zero or more than one entry picks the
        // plural.
        String key = category.entries().size() == 1 ? "catalog-result" : "catalog-results";
        lore.add(messages.format(key, MessageService.value(
                "results", Integer.toString(category.entries().size()))));
        setPreviewLore(item, lore);
        return item;
    }

    ItemStack ingredient(WorkstationSession session, IngredientDefinition ingredient) throws ProviderItemException {
        return ingredient(session, ingredient, 0L);
    }

    ItemStack ingredient(WorkstationSession session, IngredientDefinition ingredient, long variant)
            throws ProviderItemException {
        ItemStack item = ingredientBase(session, ingredient, variant);
        List<Component> description = tagDescription(ingredient);
        // Non-tag ingredients get no preview lore, so any lore from the provider is kept.
        if (!description.isEmpty()) {
            setPreviewLore(item, description);
        }
        return item;
    }

    /**
     * True only for a tag reference that resolves to more than one variant, since only then does
     * cycling the icon show a different item.
     */
    boolean animates(IngredientDefinition ingredient) throws ProviderItemException {
        return ingredient.reference() instanceof ItemTagReference
                && providers.ingredientVariantCount(ingredient.reference(), ingredient.amount()) > 1;
    }

    private ItemStack ingredientBase(WorkstationSession session, IngredientDefinition ingredient, long variant)
            throws ProviderItemException {
        ItemStack item = providers.createIngredient(
                session.machine().provider(), ingredient.reference(), ingredient.amount(), variant);
        // Tag icons are named after the configured tag id instead of whichever variant item was
        // produced.
        if (ingredient.reference() instanceof ItemTagReference tag) {
            decorateTagName(item, tag);
        } else {
            decorateName(item);
        }
        return mark(session, item);
    }

    ItemStack catalogOutput(WorkstationSession session, RecipeOutput entry) throws ProviderItemException {
        ItemStack item = output(session, entry.output());
        setPreviewLore(item, List.of(cost(session, entry)));
        return mark(session, item);
    }

    ItemStack unavailable(WorkstationSession session) {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(messages.format("unavailable-control"));
        item.setItemMeta(meta);
        return mark(session, item);
    }

    ItemStack unavailableRecipeItem(WorkstationSession session, String itemId) {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(messages.format("recipe-item-unavailable-name"));
        meta.lore(List.of(
                messages.format("recipe-item-unavailable-lore-item",
                        MessageService.value("item", itemId)),
                messages.format("recipe-item-unavailable-lore-pack")));
        item.setItemMeta(meta);
        return mark(session, item);
    }

    /**
     * Matches by substring against a normalized text made of the ingredient's visible name and its
     * provider search terms. The text is built once per canonical key and cached in the session,
     * so later queries skip creating the item. An empty query matches everything.
     */
    boolean matches(WorkstationSession session, IngredientReference reference, String normalizedQuery)
            throws ProviderItemException {
        if (normalizedQuery.isEmpty()) {
            return true;
        }
        String key = reference.canonicalKey(session.machine().provider());
        String candidate = session.cachedSearchText(key);
        if (candidate == null) {
            ItemStack item = providers.createIngredient(session.machine().provider(), reference, 1);
            String visibleName = PlainTextComponentSerializer.plainText().serialize(item.effectiveName());
            candidate = SearchText.normalize(
                    visibleName + " " + providers.ingredientSearchTerms(reference));
            session.cacheSearchText(key, candidate);
        }
        return candidate.contains(normalizedQuery);
    }

    private ItemStack output(WorkstationSession session, OutputDefinition output) throws ProviderItemException {
        ItemStack item = providers.createItem(session.machine().provider(), output.item(), output.amount());
        decorateName(item);
        return item;
    }

    private Component cost(WorkstationSession session, RecipeOutput choice) throws ProviderItemException {
        return messages.format("craft-cost",
                MessageService.value("amount", Integer.toString(choice.recipe().input().amount())),
                Placeholder.component("item", costIngredientName(session, choice)));
    }

    private int availableCrafts(WorkstationSession session, RecipeOutput choice) {
        ItemStack input = session.input();
        // Integer division rounds down: an input of 10 for a recipe needing 3 gives 3 crafts, and
        // no input gives 0.
        return input == null ? 0 : input.getAmount() / choice.recipe().input().amount();
    }

    private Component costIngredientName(WorkstationSession session, RecipeOutput choice)
            throws ProviderItemException {
        IngredientReference reference = choice.recipe().input().reference();
        ItemStack input = session.input();
        // When the player's current input matches the recipe, that item's own name is shown, so a
        // tag cost names the concrete item being held.
        if (input != null && providers.matches(session.machine().provider(), input, reference)) {
            return input.effectiveName();
        }
        if (reference instanceof ItemTagReference) {
            // An unmatched tag is shown by its canonical key, because no single item stands for
            // it.
            return Component.text(reference.canonicalKey(session.machine().provider()));
        }
        return providers.createIngredient(session.machine().provider(), reference, 1).effectiveName();
    }

    private List<Component> tagDescription(IngredientDefinition ingredient) throws ProviderItemException {
        if (!(ingredient.reference() instanceof ItemTagReference)) {
            return List.of();
        }
        int count = providers.ingredientVariantCount(ingredient.reference(), ingredient.amount());
        // Exactly one variant picks the singular key.
        String key = count == 1 ? "tag-material" : "tag-materials";
        return List.of(messages.format(key, MessageService.value("count", Integer.toString(count))));
    }

    private ItemStack mark(WorkstationSession session, ItemStack item) {
        // The tag is written on a clone, so the stack passed in keeps no session id.
        ItemStack marked = item.clone();
        ItemMeta meta = marked.getItemMeta();
        meta.getPersistentDataContainer().set(
                previewKey, PersistentDataType.STRING, session.id().toString());
        marked.setItemMeta(meta);
        return marked;
    }

    private void setPreviewLore(ItemStack item, List<Component> content) {
        ItemMeta meta = item.getItemMeta();
        List<Component> lore = new ArrayList<>(content.size() + 1);
        // Preview lore always starts with a blank line and replaces any lore the item already had.
        lore.add(Component.empty());
        lore.addAll(content);
        meta.lore(lore);
        // Explicitly keeps the tooltip visible so that the lore shows.
        meta.setHideTooltip(false);
        item.setItemMeta(meta);
    }

    private void decorateName(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        meta.displayName(item.effectiveName().decorate(TextDecoration.BOLD));
        item.setItemMeta(meta);
    }

    private void decorateTagName(ItemStack item, ItemTagReference tag) {
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(tag.configuredId()).decorate(TextDecoration.BOLD));
        item.setItemMeta(meta);
    }

    private String resolve(String input, int pageIndex, int pageCount) {
        // Pages are shown one-based and never as zero: index 2 of 5 pages gives "3" and "5", and a
        // result with 0 pages gives "1" and "1".
        int displayedPage = pageCount == 0 ? 1 : pageIndex + 1;
        int displayedCount = Math.max(1, pageCount);
        // Replacing "<page>" first leaves "<pages>" untouched, since the closing bracket makes the
        // two strings differ.
        return input.replace("<page>", Integer.toString(displayedPage))
                .replace("<pages>", Integer.toString(displayedCount));
    }
}

/*
 * Keeps one adapter per item provider and routes item creation, matching, identification and
 * item-tag work to them. Readers take one snapshot of an immutable map, while register and
 * unregister rebuild an EnumMap copy under the lock and publish it, so a reader never sees a
 * half-updated map. Item references are resolved against the machine's provider and validated,
 * then passed to the owning adapter only after it is found operational and ready; tags go through
 * the ItemTagResolver instead. Identification asks custom providers first, then IMPORTED, and only
 * then vanilla, so an item a custom provider claims is not reported as vanilla.
 */
package dev.rentavan.customworkstations.provider;

import dev.rentavan.customworkstations.config.IngredientReference;
import dev.rentavan.customworkstations.config.ItemReference;
import dev.rentavan.customworkstations.config.ItemTagReference;
import dev.rentavan.customworkstations.config.ProviderId;
import dev.rentavan.customworkstations.config.layout.Icon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

/**
 * Thread-safe registry of provider adapters.
 *
 * <p>Read operations read one volatile immutable map snapshot. Mutations are guarded by an intrinsic
 * lock and publish a replacement map.
 */
public final class ProviderRegistry {
    /**
     * Resolves tag keys into material sets for ingredient creation, matching and search terms;
     * clearItemTags only delegates its cache clearing here.
     */
    private final ItemTagResolver itemTags;
    /**
     * Volatile so that a map published under the lock is seen by unsynchronized readers; each
     * published map is an immutable Map.copyOf result and is never changed in place.
     */
    private volatile Map<ProviderId, ProviderAdapter> adapters;

    /**
     * Uses the Bukkit-backed tag resolver; the package-private constructor below accepts any other
     * resolver.
     */
    public ProviderRegistry() {
        this(new BukkitItemTagResolver());
    }

    ProviderRegistry(ItemTagResolver itemTags) {
        this.itemTags = Objects.requireNonNull(itemTags, "itemTags");
        // The registry starts with only the vanilla adapter; pack providers are added later
        // through register.
        EnumMap<ProviderId, ProviderAdapter> initial = new EnumMap<>(ProviderId.class);
        initial.put(ProviderId.VANILLA, new VanillaAdapter());
        adapters = Map.copyOf(initial);
    }

    /**
     * Copy-on-write: an adapter with the same providerId replaces the old one, and readers keep
     * their old snapshot until the new map is assigned.
     */
    public synchronized void register(ProviderAdapter adapter) {
        EnumMap<ProviderId, ProviderAdapter> updated = new EnumMap<>(ProviderId.class);
        updated.putAll(adapters);
        updated.put(adapter.providerId(), adapter);
        adapters = Map.copyOf(updated);
    }

    /**
     * Returning early for non-pack or absent ids keeps VANILLA registered and avoids republishing
     * an identical map.
     */
    public synchronized void unregister(ProviderId providerId) {
        // Only registered pack providers can be removed.
        if (!providerId.isPackProvider() || !adapters.containsKey(providerId)) {
            return;
        }
        EnumMap<ProviderId, ProviderAdapter> updated = new EnumMap<>(ProviderId.class);
        updated.putAll(adapters);
        updated.remove(providerId);
        adapters = Map.copyOf(updated);
    }

    /**
     * Empty when no adapter is registered for the id.
     */
    public Optional<ProviderAdapter> adapter(ProviderId providerId) {
        return Optional.ofNullable(adapters.get(providerId));
    }

    /**
     * Parse failures are rethrown as ProviderItemException so callers handle one checked exception
     * type, with the parser's message kept in the text.
     */
    public ItemStack createItem(ProviderId machineProvider, String itemId, int amount)
            throws ProviderItemException {
        try {
            return createItem(machineProvider, ItemReference.parse(itemId), amount);
        } catch (IllegalArgumentException exception) {
            throw new ProviderItemException("Invalid item reference '" + itemId + "': "
                    + exception.getMessage(), exception);
        }
    }

    /**
     * Checks run in this order: reference validity, adapter presence, operational state, then
     * readiness. A loading provider therefore gets the distinct ProviderNotReadyException rather
     * than a general failure.
     */
    public ItemStack createItem(ProviderId machineProvider, ItemReference reference, int amount)
            throws ProviderItemException {
        // Inherited references resolve against the machine's default provider.
        final ProviderId owner = reference.provider(machineProvider);
        try {
            reference.validateFor(machineProvider);
        } catch (IllegalArgumentException exception) {
            throw new ProviderItemException("Invalid item reference '"
                    + reference.configuredId() + "': " + exception.getMessage(), exception);
        }
        ProviderAdapter adapter = adapter(owner)
                .orElseThrow(() -> new ProviderItemException("Provider '"
                        + owner.configId() + "' is not available"));
        if (!adapter.operational()) {
            throw new ProviderItemException("Provider '"
                    + owner.configId() + "' is not operational");
        }
        if (!adapter.ready()) {
            // A registered provider may still be loading its items.
            throw new ProviderNotReadyException("Provider '"
                    + owner.configId() + "' is still loading");
        }
        // The amount is validated by the adapter; custom model data from the reference is applied
        // afterward on top of whatever meta the adapter produced.
        ItemStack item = adapter.createItem(reference.providerItemId(), amount);
        if (reference.customModelData() != null) {
            ItemMeta meta = item.getItemMeta();
            meta.setCustomModelData(reference.customModelData());
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Creates an icon stack, applying the icon's custom model data and item model.
     */
    public ItemStack createIcon(Icon icon, int amount) throws ProviderItemException {
        // Vanilla icons are built straight from their material with the amount checked against 1
        // to max stack size (for a 64-stack material, 0 or 65 throws); other icons go through
        // createItem with the icon's provider as the machine provider.
        Objects.requireNonNull(icon, "icon");
        ItemStack item;
        if (icon.isVanilla()) {
            item = new ItemStack(icon.material());
            if (amount < 1 || amount > item.getMaxStackSize()) {
                throw new ProviderItemAmountException(
                        icon.material().getKey().asString(), amount, item.getMaxStackSize());
            }
            item.setAmount(amount);
        } else {
            item = createItem(icon.provider(), icon.itemId(), amount);
        }
        // Icon model settings are applied last so they override any model data the provider stack
        // already carried.
        ItemMeta meta = item.getItemMeta();
        if (icon.customModelData() != null) {
            meta.setCustomModelData(icon.customModelData());
        }
        if (icon.itemModel() != null) {
            meta.setItemModel(icon.itemModel());
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Creates an icon that copies only display components from the provider's stack. The result is
     * rejected if the provider still recognizes it as one of its own items.
     */
    public ItemStack createDetachedIcon(Icon icon, int amount) throws ProviderItemException {
        // createIcon already validated the amount and the provider, so the same amount is reused
        // for the fresh stack below.
        ItemStack source = createIcon(icon, amount);
        if (icon.isVanilla()) {
            return source;
        }

        // A new stack of the same material receives only the display components copied below, so
        // no other data from the provider's stack is carried over.
        ItemStack item = new ItemStack(source.getType(), amount);
        ItemMeta sourceMeta = source.getItemMeta();
        ItemMeta itemMeta = item.getItemMeta();
        if (sourceMeta.hasItemModel()) {
            itemMeta.setItemModel(sourceMeta.getItemModel());
        }
        if (sourceMeta.hasCustomModelData()) {
            CustomModelDataComponent sourceModelData = sourceMeta.getCustomModelDataComponent();
            CustomModelDataComponent itemModelData = itemMeta.getCustomModelDataComponent();
            // All four lists of the custom model data component are copied, so float, flag, string
            // and colour model selectors all carry over.
            itemModelData.setFloats(sourceModelData.getFloats());
            itemModelData.setFlags(sourceModelData.getFlags());
            itemModelData.setStrings(sourceModelData.getStrings());
            itemModelData.setColors(sourceModelData.getColors());
            itemMeta.setCustomModelDataComponent(itemModelData);
        }
        if (sourceMeta.hasDisplayName()) {
            itemMeta.displayName(sourceMeta.displayName());
        }
        if (sourceMeta.hasItemName()) {
            itemMeta.itemName(sourceMeta.itemName());
        }
        if (sourceMeta.hasLore()) {
            itemMeta.lore(sourceMeta.lore());
        }
        if (sourceMeta.hasTooltipStyle()) {
            itemMeta.setTooltipStyle(sourceMeta.getTooltipStyle());
        }
        // Only a true value is copied, since a new stack already has the tooltip shown.
        if (sourceMeta.isHideTooltip()) {
            itemMeta.setHideTooltip(true);
        }
        if (sourceMeta.hasEnchantmentGlintOverride()) {
            itemMeta.setEnchantmentGlintOverride(sourceMeta.getEnchantmentGlintOverride());
        }
        item.setItemMeta(itemMeta);

        // Reads the current snapshot again because the adapter may have been replaced or
        // unregistered since createIcon ran.
        ProviderAdapter adapter = adapters.get(icon.provider());
        if (adapter == null || !adapter.operational()) {
            throw new ProviderItemException("Provider '"
                    + icon.provider().configId() + "' is not operational");
        }
        if (!adapter.ready()) {
            throw new ProviderNotReadyException("Provider '"
                    + icon.provider().configId() + "' is still loading");
        }
        // If the provider still recognizes the stripped stack as its own, the icon would behave as
        // a real provider item, so it is refused.
        if (adapter.inspectItem(item).owned()) {
            throw new ProviderItemException("Provider item '" + icon.itemId()
                    + "' cannot be used as a behavior-free display icon; configure a material and model instead");
        }
        // Re-check readiness after inspection so the ownership result is trustworthy.
        if (!adapter.ready()) {
            throw new ProviderNotReadyException("Provider '"
                    + icon.provider().configId() + "' became unavailable while creating display icon '"
                    + icon.itemId() + "'");
        }
        return item;
    }

    public ItemStack createIngredient(ProviderId machineProvider,
            IngredientReference reference, int amount) throws ProviderItemException {
        // Variant 0 is used when the caller does not choose one.
        return createIngredient(machineProvider, reference, amount, 0L);
    }

    public ItemStack createIngredient(ProviderId machineProvider,
            IngredientReference reference, int amount, long variant)
            throws ProviderItemException {
        // Plain item references ignore the variant; any reference that is not an ItemReference is
        // handled as an item tag.
        if (reference instanceof ItemReference item) {
            return createItem(machineProvider, item, amount);
        }
        ItemTagReference tag = (ItemTagReference) reference;
        ResolvedItemTag resolved = resolveTag(tag);
        if (resolved.isEmpty()) {
            throw new ProviderItemException("Item tag '" + tag.configuredId()
                    + "' contains no inventory items");
        }
        // An empty variant is reported as an amount error carrying the tag's maximumStackSize, so
        // the message states the largest amount the tag allows.
        Material material = resolved.variant(amount, variant).orElseThrow(
                () -> new ProviderItemAmountException(tag.configuredId(), amount,
                        resolved.maximumStackSize()));
        return new ItemStack(material, amount);
    }

    /**
     * Item references have exactly one variant; for tags a count of 0 means no material in the tag
     * can hold the amount and is turned into an amount error.
     */
    public int ingredientVariantCount(IngredientReference reference, int amount)
            throws ProviderItemException {
        if (reference instanceof ItemReference) {
            return 1;
        }
        ItemTagReference tag = (ItemTagReference) reference;
        ResolvedItemTag resolved = resolveTag(tag);
        if (resolved.isEmpty()) {
            throw new ProviderItemException("Item tag '" + tag.configuredId()
                    + "' contains no inventory items");
        }
        int count = resolved.variantCount(amount);
        if (count == 0) {
            throw new ProviderItemAmountException(tag.configuredId(), amount,
                    resolved.maximumStackSize());
        }
        return count;
    }

    /**
     * Parses the item id and checks whether the stack matches it. Invalid references never match.
     */
    public boolean matches(ProviderId machineProvider, ItemStack itemStack, String itemId) {
        // Parse failures give false instead of an exception, so a bad configured id simply never
        // matches.
        try {
            return matches(machineProvider, itemStack, ItemReference.parse(itemId));
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * For vanilla references, stacks claimed by any custom provider are rejected first, so a
     * custom item built on a plain material does not match that material. Custom model data must
     * then be equal, absence included: a reference with model data 5 against a stack without model
     * data compares 5 with null and fails.
     */
    public boolean matches(ProviderId machineProvider, ItemStack itemStack,
            ItemReference reference) {
        ProviderId owner = reference.provider(machineProvider);
        try {
            reference.validateFor(machineProvider);
        } catch (IllegalArgumentException exception) {
            // Invalid references never match.
            return false;
        }
        if (owner == ProviderId.VANILLA && isIdentifiedByCustomProvider(itemStack)) {
            return false;
        }
        // A missing or non-operational adapter gives false; readiness is not checked on this path.
        boolean sourceMatches = adapter(owner)
                .map(adapter -> adapter.operational()
                        && adapter.matches(itemStack, reference.providerItemId()))
                .orElse(false);
        if (sourceMatches && owner == ProviderId.VANILLA) {
            ItemMeta meta = itemStack.getItemMeta();
            Integer actualModel = meta.hasCustomModelData() ? meta.getCustomModelData() : null;
            return Objects.equals(reference.customModelData(), actualModel);
        }
        return sourceMatches;
    }

    public boolean matches(ProviderId machineProvider, ItemStack itemStack,
            IngredientReference reference) {
        // Adapter and tag failures, including LinkageError, become a non-match rather than
        // propagating to the caller.
        try {
            if (reference instanceof ItemReference item) {
                return matches(machineProvider, itemStack, item);
            }
            if (isEmpty(itemStack) || isIdentifiedByCustomProvider(itemStack)) {
                // Tags only match plain vanilla items.
                return false;
            }
            ItemTagReference tag = (ItemTagReference) reference;
            // Tag membership compares the stack's material only; meta is ignored, and an unknown
            // tag gives false.
            return itemTags.resolve(tag.key())
                    .map(resolved -> resolved.contains(itemStack.getType()))
                    .orElse(false);
        } catch (RuntimeException | LinkageError exception) {
            return false;
        }
    }

    /**
     * Items return their configured id; tags return their configured id, a space, then the
     * resolved tag's own search terms. Unknown tags throw through resolveTag.
     */
    public String ingredientSearchTerms(IngredientReference reference)
            throws ProviderItemException {
        if (reference instanceof ItemReference item) {
            return item.configuredId();
        }
        ItemTagReference tag = (ItemTagReference) reference;
        ResolvedItemTag resolved = resolveTag(tag);
        return tag.configuredId() + " " + resolved.searchTerms();
    }

    /**
     * Clears the cached resolved item tags.
     */
    public void clearItemTags() {
        itemTags.clear();
    }

    /**
     * Applies to the adapters in the current snapshot only; adapters registered later are not
     * affected.
     */
    public void clearIdentityMappings() {
        adapters.values().forEach(ProviderAdapter::clearIdentityMappings);
    }

    /**
     * A ProviderItemException is rethrown unchanged so the unknown-tag message is not wrapped as a
     * resolution failure; other runtime errors and LinkageErrors are wrapped with the tag id.
     */
    private ResolvedItemTag resolveTag(ItemTagReference tag) throws ProviderItemException {
        try {
            return itemTags.resolve(tag.key()).orElseThrow(
                    () -> new ProviderItemException("Unknown item tag '"
                            + tag.configuredId() + "'"));
        } catch (ProviderItemException exception) {
            throw exception;
        } catch (RuntimeException | LinkageError exception) {
            // Tag lookup failures are reported as provider errors.
            throw new ProviderItemException("Could not resolve item tag '"
                    + tag.configuredId() + "'", exception);
        }
    }

    /**
     * Every non-vanilla provider, IMPORTED included, is consulted. The answer errs toward
     * "custom": one not-ready provider, one claim, or one adapter that changed during inspection
     * is enough to return true.
     */
    private boolean isIdentifiedByCustomProvider(ItemStack itemStack) {
        if (isEmpty(itemStack)) {
            return false;
        }
        for (ProviderId providerId : ProviderId.values()) {
            if (providerId == ProviderId.VANILLA) {
                continue;
            }
            ProviderAdapter adapter = adapters.get(providerId);
            if (adapter == null) {
                continue;
            }
            if (!adapter.ready()) {
                // A provider that is not ready might own the item; treat it as custom.
                return true;
            }
            ProviderItemIdentity identification = adapter.inspectItem(itemStack);
            if (identification.owned()
                    || !adapter.ready()
                    || adapters.get(providerId) != adapter) {
                // Owned by the provider, or the provider changed during inspection.
                return true;
            }
        }
        return false;
    }

    /**
     * Identifies an item across all registered providers. An item claimed by conflicting providers
     * is not identified.
     */
    public Optional<IdentifiedItem> identify(ItemStack itemStack) {
        // Every provider is allowed, VANILLA included, so all custom providers are consulted.
        return identify(itemStack, Set.of(ProviderId.values()));
    }

    /**
     * Identifies an item using only the allowed providers.
     *
     * <p>Allowing {@code VANILLA} also consults every custom provider, so an item owned by an
     * unavailable or disallowed provider is never reported as vanilla.
     */
    public Optional<IdentifiedItem> identify(ItemStack itemStack, Collection<ProviderId> allowedProviders) {
        if (isEmpty(itemStack)) {
            return Optional.empty();
        }
        // Duplicates in the allowed collection collapse; an empty set identifies nothing.
        Set<ProviderId> allowed = Set.copyOf(allowedProviders);
        if (allowed.isEmpty()) {
            return Optional.empty();
        }
        boolean vanillaAllowed = allowed.contains(ProviderId.VANILLA);
        IdentifiedItem identified = null;
        for (ProviderId providerId : ProviderId.values()) {
            // Vanilla and imported are handled after the custom providers.
            if (providerId == ProviderId.VANILLA || providerId == ProviderId.IMPORTED) {
                continue;
            }
            // When VANILLA is allowed, disallowed custom providers are still inspected so their
            // claims block the vanilla fallback. For example, with only VANILLA allowed, a stack
            // another provider identifies returns empty below rather than a minecraft id.
            if (!vanillaAllowed && !allowed.contains(providerId)) {
                continue;
            }
            ProviderAdapter adapter = adapters.get(providerId);
            if (adapter == null) {
                continue;
            }
            // Any registered provider that is not ready makes the whole result empty, since it
            // might own the item.
            if (!adapter.ready()) {
                return Optional.empty();
            }
            ProviderItemIdentity identification = adapter.inspectItem(itemStack);
            if (!adapter.ready() || adapters.get(providerId) != adapter) {
                // The provider changed during inspection; its answer cannot be trusted.
                return Optional.empty();
            }
            if (identification.owned() && identification.itemId().isEmpty()) {
                // Owned but unresolved items are not identified.
                return Optional.empty();
            }
            Optional<String> itemId = identification.itemId();
            if (itemId.isPresent()) {
                if (!allowed.contains(providerId)) {
                    return Optional.empty();
                }
                IdentifiedItem candidate = new IdentifiedItem(providerId, itemId.orElseThrow());
                // A candidate includes its provider and each provider is visited once, so any
                // second claim differs from the first and makes the item unidentified.
                if (identified != null && !identified.equals(candidate)) {
                    return Optional.empty();
                }
                identified = candidate;
            }
        }
        if (identified != null) {
            return Optional.of(identified);
        }

        // IMPORTED is asked only when no other custom provider identified the item, and no
        // readiness check is made for it. An IMPORTED claim without an allowed, resolved id still
        // returns empty, which blocks the vanilla fallback.
        ProviderAdapter imported = adapters.get(ProviderId.IMPORTED);
        if (imported != null) {
            ProviderItemIdentity identification = imported.inspectItem(itemStack);
            if (identification.owned()) {
                if (allowed.contains(ProviderId.IMPORTED)
                        && !identification.itemId().isEmpty()) {
                    return identification.itemId().map(itemId -> new IdentifiedItem(ProviderId.IMPORTED, itemId));
                }
                return Optional.empty();
            }
        }
        // No custom provider claimed the item; fall back to vanilla.
        if (!vanillaAllowed) {
            return Optional.empty();
        }
        // Vanilla ids get the custom model data appended after "@", so a stick with model data 7
        // becomes "minecraft:stick@7", while a stick without it stays "minecraft:stick".
        return adapter(ProviderId.VANILLA)
                .flatMap(adapter -> adapter.inspectItem(itemStack).itemId())
                .map(itemId -> {
                    ItemMeta meta = itemStack.getItemMeta();
                    String runtimeId = meta.hasCustomModelData()
                            ? itemId + "@" + meta.getCustomModelData()
                            : itemId;
                    return new IdentifiedItem(ProviderId.VANILLA, runtimeId);
                });
    }

    /**
     * The published map is a Map.copyOf result with unspecified iteration order, so
     * ProviderId.values() is walked to return adapters in declaration order, as an unmodifiable
     * list.
     */
    public Collection<ProviderAdapter> adapters() {
        Collection<ProviderAdapter> ordered = new ArrayList<>();
        for (ProviderId providerId : ProviderId.values()) {
            ProviderAdapter adapter = adapters.get(providerId);
            if (adapter != null) {
                ordered.add(adapter);
            }
        }
        return List.copyOf(ordered);
    }

    /**
     * Pack providers that are registered and operational, in declaration order.
     */
    public Collection<ProviderId> activePackProviders() {
        // Only operational state is required here; a provider that is still loading is listed as
        // active.
        Collection<ProviderId> active = new ArrayList<>();
        for (ProviderId providerId : ProviderId.values()) {
            ProviderAdapter adapter = adapters.get(providerId);
            if (providerId.isPackProvider() && adapter != null && adapter.operational()) {
                active.add(providerId);
            }
        }
        return List.copyOf(active);
    }

    /** Whether the provider is registered and ready. */
    public boolean ready(ProviderId providerId) {
        // False for unregistered providers as well as for registered ones that are still loading.
        ProviderAdapter adapter = adapters.get(providerId);
        return adapter != null && adapter.ready();
    }

    /**
     * A null stack and all three air materials count as empty.
     */
    private boolean isEmpty(ItemStack itemStack) {
        if (itemStack == null) {
            return true;
        }
        Material material = itemStack.getType();
        return material == Material.AIR
                || material == Material.CAVE_AIR
                || material == Material.VOID_AIR;
    }

    /**
     * Equality by provider and item id is what the conflict check in identify relies on.
     */
    public record IdentifiedItem(ProviderId provider, String itemId) {
    }
}

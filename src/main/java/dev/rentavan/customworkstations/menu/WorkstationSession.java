/*
 * Holds the mutable state of one player's open workstation menu: a lifecycle state, a separate
 * validity flag, the input item, the current view with a page for each view, a snapshot of what
 * the title last showed, slot actions, tag previews, the search query and a cache of search text.
 * Each public accessor for mutable state is synchronized, and the private helpers are called only
 * from synchronized methods. A mutation runs from OPEN to MUTATING and back. A view switch runs
 * from OPEN to SWITCHING, then returns to OPEN or goes on to SEARCHING. A search return goes from
 * SEARCHING back to SWITCHING, and closing runs through CLOSING to CLOSED.
 */
package dev.rentavan.customworkstations.menu;

import dev.rentavan.customworkstations.catalog.CatalogIndex;
import dev.rentavan.customworkstations.config.MachineDefinition;
import dev.rentavan.customworkstations.config.layout.Layout;
import dev.rentavan.customworkstations.trigger.TriggerInteraction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Mutable state for one opened workstation menu. Mutable state is guarded by this object's monitor. */
public final class WorkstationSession {
    private final UUID id;
    private final UUID playerId;
    private final long configurationRevision;
    private final MachineDefinition machine;
    private final Layout layout;
    private final CatalogIndex catalog;
    /**
     * The six-argument constructor supplies a checker that accepts every node.
     */
    private final Predicate<String> permissionChecker;
    /**
     * Not final because replaceInventory swaps it during a view switch.
     */
    private Inventory inventory;
    private final TriggerInteraction interaction;
    /**
     * Slot actions keyed by slot number; they are replaced as a whole and cleared on close or
     * invalidation.
     */
    private final Map<Integer, MenuAction> actions = new HashMap<>();
    /**
     * Cached search text per key; the first value stored for a key wins until the cache is
     * cleared.
     */
    private final Map<String, String> searchTexts = new HashMap<>();
    private List<TagPreviewTarget> tagPreviews = List.of();
    private State state = State.OPEN;
    /**
     * Independent of state: invalidate clears it without changing state, which blocks new
     * mutations, switches and searches.
     */
    private boolean valid = true;
    private MenuView view = MenuView.WORKSTATION;
    /**
     * A private clone of the input, or null when the input is empty.
     */
    private ItemStack input;
    private String selectedInputId;
    /**
     * Each view keeps its own page, while pageCount is shared by all views.
     */
    private int workstationPage;
    private int categoryPage;
    private int recipePage;
    private int pageCount = 1;
    /**
     * Snapshot of the view and pagination that the rendered title reflects, compared by
     * titleMatchesCurrentPagination.
     */
    private MenuView titleView = MenuView.WORKSTATION;
    private int titlePage;
    private int titlePageCount = 1;
    private String searchQuery = "";

    public enum State {
        OPEN,
        /** A mutation of the session is in progress. */
        MUTATING,
        SWITCHING,
        SEARCHING,
        CLOSING,
        CLOSED
    }

    public WorkstationSession(UUID id, UUID playerId, long configurationRevision, MachineDefinition machine, Layout layout,
            Inventory inventory, TriggerInteraction interaction) {
        this(id, playerId, configurationRevision, machine, layout, inventory, interaction, permission -> true);
    }

    public WorkstationSession(UUID id, UUID playerId, long configurationRevision, MachineDefinition machine, Layout layout,
            Inventory inventory, TriggerInteraction interaction, Predicate<String> permissionChecker) {
        this.id = Objects.requireNonNull(id, "id");
        this.playerId = Objects.requireNonNull(playerId, "playerId");
        this.configurationRevision = configurationRevision;
        this.machine = Objects.requireNonNull(machine, "machine");
        this.layout = Objects.requireNonNull(layout, "layout");
        // The catalog index is built once from the machine and never rebuilt.
        this.catalog = CatalogIndex.from(machine);
        this.inventory = Objects.requireNonNull(inventory, "inventory");
        // Unlike the other references, interaction is not null-checked.
        this.interaction = interaction;
        this.permissionChecker = Objects.requireNonNull(permissionChecker, "permissionChecker");
    }

    public UUID id() {
        return id;
    }

    public UUID playerId() {
        return playerId;
    }

    public long configurationRevision() {
        return configurationRevision;
    }

    public MachineDefinition machine() {
        return machine;
    }

    public Layout layout() {
        return layout;
    }

    public CatalogIndex catalog() {
        return catalog;
    }

    /** Checks a permission node with the session's permission checker. */
    public boolean hasPermission(String node) {
        return permissionChecker.test(node);
    }

    /**
     * Synchronized because the inventory can be replaced during a view switch.
     */
    public synchronized Inventory inventory() {
        return inventory;
    }

    public TriggerInteraction interaction() {
        return interaction;
    }

    /**
     * Only an open, valid session can start a mutation; on false the caller should skip the
     * change. Success must be paired with endMutation.
     */
    public synchronized boolean beginMutation() {
        if (state != State.OPEN || !valid) {
            return false;
        }
        state = State.MUTATING;
        return true;
    }

    public synchronized void endMutation() {
        // Does nothing outside MUTATING, so it cannot reopen a session that markClosed has already
        // set to CLOSED.
        if (state == State.MUTATING) {
            state = State.OPEN;
        }
    }

    public synchronized boolean beginClose() {
        // Refuses MUTATING, CLOSING and CLOSED, so a close cannot interrupt a mutation. Validity
        // is not checked, so an invalidated session can still close.
        if (state != State.OPEN && state != State.SWITCHING && state != State.SEARCHING) {
            return false;
        }
        state = State.CLOSING;
        return true;
    }

    public synchronized void markClosed() {
        // Runs unconditionally; selectedInputId, the pages and the inventory reference are kept.
        state = State.CLOSED;
        actions.clear();
        searchTexts.clear();
        tagPreviews = List.of();
        searchQuery = "";
        input = null;
    }

    public synchronized boolean isOpen() {
        // Only OPEN counts here, while isActive also counts MUTATING, SWITCHING and SEARCHING.
        return state == State.OPEN && valid;
    }

    public synchronized boolean isActive() {
        return valid && (state == State.OPEN || state == State.MUTATING || state == State.SWITCHING
                || state == State.SEARCHING);
    }

    public synchronized void invalidate() {
        // The search text cache is kept, unlike in markClosed.
        valid = false;
        actions.clear();
        tagPreviews = List.of();
    }

    public synchronized boolean isMutating() {
        return state == State.MUTATING;
    }

    public synchronized boolean beginViewSwitch() {
        if (state != State.OPEN || !valid) {
            return false;
        }
        state = State.SWITCHING;
        return true;
    }

    public synchronized boolean isSwitching() {
        return state == State.SWITCHING;
    }

    public synchronized boolean completeViewSwitch() {
        // Validity is not checked here, unlike completeSearchOpen, so a pending switch on an
        // invalidated session can still finish.
        if (state != State.SWITCHING) {
            return false;
        }
        state = State.OPEN;
        return true;
    }

    public synchronized boolean completeSearchOpen() {
        if (state != State.SWITCHING || !valid) {
            return false;
        }
        state = State.SEARCHING;
        return true;
    }

    public synchronized boolean isSearching() {
        return state == State.SEARCHING && valid;
    }

    public synchronized boolean beginSearchReturn(String query) {
        if (state != State.SEARCHING || !valid) {
            return false;
        }
        // The cleaned query is stored and the current view's page resets to 0. The session then
        // stays in SWITCHING until completeViewSwitch or cancelViewSwitch.
        searchQuery = SearchText.cleanQuery(query);
        setCurrentPage(0);
        state = State.SWITCHING;
        return true;
    }

    public synchronized boolean beginSearchCancel() {
        // Cancelling is a return with an empty query, which also resets the current page to 0.
        return beginSearchReturn("");
    }

    public synchronized void cancelViewSwitch() {
        if (state == State.SWITCHING) {
            state = State.OPEN;
        }
    }

    public synchronized Inventory replaceInventory(Inventory replacement) {
        // Only allowed mid-switch. The previous inventory is returned so the caller can deal with
        // it.
        if (state != State.SWITCHING) {
            throw new IllegalStateException("Inventory replacement requires a view switch");
        }
        Inventory previous = inventory;
        inventory = Objects.requireNonNull(replacement, "replacement");
        return previous;
    }

    public synchronized ItemStack input() {
        // Returns a clone so callers cannot alter the stored stack.
        return copy(input);
    }

    public synchronized boolean replaceInput(ItemStack value) {
        // A fresh input resets the workstation page and the query, while replaceInputAfterCraft
        // keeps both.
        if (!setInput(value)) {
            return false;
        }
        workstationPage = 0;
        searchQuery = "";
        return true;
    }

    public synchronized boolean replaceInputAfterCraft(ItemStack value) {
        return setInput(value);
    }

    private boolean setInput(ItemStack value) {
        // Rejected once closing has begun; MUTATING, SWITCHING and SEARCHING still accept input.
        if (state == State.CLOSING || state == State.CLOSED) {
            return false;
        }
        // Null, non-positive or air stacks are stored as null.
        input = empty(value) ? null : value.clone();
        return true;
    }

    public synchronized ItemStack takeInput() {
        // Hands over the stored instance itself, without cloning, and has no state check.
        ItemStack value = input;
        input = null;
        return value;
    }

    public synchronized MenuView view() {
        return view;
    }

    /** Sets the starting view; returns false if the requested recipe category does not exist. */
    synchronized boolean initializeView(MenuView initialView, String ingredientId) {
        // For CATALOG_RECIPES the result comes from openCategory, so an unknown id leaves the view
        // unchanged and returns false.
        return switch (Objects.requireNonNull(initialView, "initialView")) {
        case WORKSTATION -> true;
        case CATALOG_CATEGORIES -> {
            openCatalog();
            yield true;
        }
        case CATALOG_RECIPES -> openCategory(ingredientId);
        };
    }

    /**
     * Resets the category and recipe pages but keeps the workstation page.
     */
    public synchronized void openCatalog() {
        searchQuery = "";
        view = MenuView.CATALOG_CATEGORIES;
        categoryPage = 0;
        recipePage = 0;
        selectedInputId = null;
    }

    public synchronized boolean openCategory(String inputId) {
        // An unknown id returns false and leaves every field unchanged.
        if (catalog.category(inputId).isEmpty()) {
            return false;
        }
        selectedInputId = inputId;
        searchQuery = "";
        recipePage = 0;
        view = MenuView.CATALOG_RECIPES;
        return true;
    }

    /**
     * Steps back from recipes to categories and from categories to the workstation; on the
     * workstation only the query is cleared. The category page survives, so leaving recipes
     * entered from category page 2 lands on page 2.
     */
    public synchronized void back() {
        searchQuery = "";
        if (view == MenuView.CATALOG_RECIPES) {
            view = MenuView.CATALOG_CATEGORIES;
            selectedInputId = null;
            recipePage = 0;
        } else if (view == MenuView.CATALOG_CATEGORIES) {
            view = MenuView.WORKSTATION;
        }
    }

    public synchronized String selectedInputId() {
        return selectedInputId;
    }

    public synchronized int page() {
        return switch (view) {
            case WORKSTATION -> workstationPage;
            case CATALOG_CATEGORIES -> categoryPage;
            case CATALOG_RECIPES -> recipePage;
        };
    }

    public synchronized void setPage(int page) {
        // Negative pages clamp to 0; there is no upper bound against pageCount.
        setCurrentPage(Math.max(0, page));
    }

    /** Stores the current page of the active view and the total page count. */
    public synchronized void setPagination(int page, int pages) {
        setCurrentPage(Math.max(0, page));
        // The page count is at least 1, so setPagination(-3, 0) stores page 0 of 1.
        pageCount = Math.max(1, pages);
    }

    /**
     * Returns the page count last stored by {@link #setPagination(int, int)}.
     */
    public synchronized int pageCount() {
        return pageCount;
    }

    public synchronized boolean titleMatchesCurrentPagination() {
        // Without page placeholders only the view must match. With one, a title rendered on page 1
        // no longer matches once the page moves to 2, which signals a re-render.
        return titleView == view && (!titleUsesPagination()
                || titlePage == page() && titlePageCount == pageCount);
    }

    public synchronized void markTitleRendered() {
        titleView = view;
        titlePage = page();
        titlePageCount = pageCount;
    }

    private boolean titleUsesPagination() {
        String template = switch (view) {
        case WORKSTATION -> machine.menuTitles().workstation();
        case CATALOG_CATEGORIES -> machine.menuTitles().recipeCatalog();
        case CATALOG_RECIPES -> machine.menuTitles().recipeDetails();
        };
        // A null template counts as having no pagination.
        return template != null && (template.contains("<page>") || template.contains("<pages>"));
    }

    private void setCurrentPage(int safePage) {
        switch (view) {
        case WORKSTATION -> workstationPage = safePage;
        case CATALOG_CATEGORIES -> categoryPage = safePage;
        case CATALOG_RECIPES -> recipePage = safePage;
        }
    }

    public synchronized void movePage(int offset) {
        // Goes through setPage's clamp: page 0 with offset -1 stays at 0.
        setPage(page() + offset);
    }

    public synchronized void replaceActions(Map<Integer, MenuAction> replacements) {
        // Clearing first means slots missing from the replacements lose their action.
        actions.clear();
        actions.putAll(replacements);
    }

    public synchronized MenuAction actionAt(int slot) {
        return actions.get(slot);
    }

    synchronized void replaceTagPreviews(List<TagPreviewTarget> replacements) {
        // Stores an unmodifiable copy, so later changes to the argument have no effect;
        // List.copyOf rejects null elements.
        tagPreviews = List.copyOf(replacements);
    }

    synchronized List<TagPreviewTarget> tagPreviews() {
        return tagPreviews;
    }

    synchronized boolean hasTagPreviews() {
        return !tagPreviews.isEmpty();
    }

    public synchronized String searchQuery() {
        return searchQuery;
    }

    public synchronized String cachedSearchText(String key) {
        return searchTexts.get(key);
    }

    public synchronized void cacheSearchText(String key, String text) {
        // An existing entry is never overwritten; only clearSearchIndex or markClosed remove it.
        searchTexts.putIfAbsent(key, text);
    }

    public synchronized void clearSearchIndex() {
        searchTexts.clear();
    }

    private static ItemStack copy(ItemStack item) {
        return item == null ? null : item.clone();
    }

    private static boolean empty(ItemStack item) {
        // A stack counts as empty when it is null, its amount is zero or less, or its type is one
        // of the three air materials.
        if (item == null || item.getAmount() <= 0) {
            return true;
        }
        Material type = item.getType();
        return type == Material.AIR || type == Material.CAVE_AIR || type == Material.VOID_AIR;
    }
}

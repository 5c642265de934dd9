/*
 * Routes Bukkit inventory and player events for a player's workstation menu session to the session
 * manager, the input controller and the craft service. Clicks and drags that touch the menu's own
 * slots are always cancelled, and the code then performs any effect itself: search submission,
 * moving the input item, crafting, or navigation. Clicks in the player's inventory are allowed
 * selectively, and the hotbar slot of an item anchor stays locked for the whole session. Closing,
 * quitting, kicking and death end the session or suspend it for recovery.
 */
package dev.rentavan.customworkstations.menu;

import dev.rentavan.customworkstations.config.RecipeOutput;
import dev.rentavan.customworkstations.message.MessageService;
import dev.rentavan.customworkstations.recipe.CraftMode;
import dev.rentavan.customworkstations.recipe.CraftService;
import dev.rentavan.customworkstations.recipe.TransactionResult;
import dev.rentavan.customworkstations.sound.MachineSoundPlayer;
import dev.rentavan.customworkstations.trigger.ItemAnchor;
import dev.rentavan.customworkstations.trigger.TriggerInteraction;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.view.AnvilView;

/**
 * Most handlers run at HIGHEST with ignoreCancelled false. They see clicks that other listeners
 * already cancelled, and they can still force cancellation on slots this menu owns.
 */
public final class WorkstationMenuListener implements Listener {
  private final WorkstationSessionManager sessions;
  private final CraftService crafting;
  private final MessageService messages;
  /**
   * Receives the player's UUID after a quit or kick, once any current session has been finished.
   */
  private final Consumer<UUID> playerCleanup;
  private final InputController input;
  private final MachineSoundPlayer sounds;

  public WorkstationMenuListener(
      WorkstationSessionManager sessions,
      CraftService crafting,
      MessageService messages,
      Consumer<UUID> playerCleanup,
      InputEscrow escrow,
      Logger logger) {
    this.sessions = sessions;
    this.crafting = crafting;
    this.messages = messages;
    this.playerCleanup = playerCleanup;
    // The input controller and sound player are built and owned here. The escrow is handed only to
    // the input controller.
    input = new InputController(logger, escrow);
    sounds = new MachineSoundPlayer(logger);
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
  public void onClick(InventoryClickEvent event) {
    // Captured before this handler calls setCancelled itself, so later checks reflect only other
    // listeners.
    boolean cancelledByAnotherListener = event.isCancelled();
    if (!(event.getWhoClicked() instanceof Player player)) {
      return;
    }
    WorkstationSession session = sessions.sessionFor(player, event.getView().getTopInventory());
    // Ignores sessions that do not belong to the clicking player.
    if (session == null || !session.playerId().equals(player.getUniqueId())) {
      return;
    }

    int rawSlot = event.getRawSlot();
    Inventory top = event.getView().getTopInventory();
    boolean searchMenu = top instanceof AnvilInventory;
    // A negative raw slot means the click landed outside the inventory grid. Only dropping the
    // cursor stack is let through, and only while no other listener cancelled it, the session is
    // current and the menu is open or searching.
    if (rawSlot < 0) {
      if (cancelledByAnotherListener
          || !sessions.isCurrent(session)
          || !interactive(session)
          || !allowsOutsideDrop(event.getAction())) {
        event.setCancelled(true);
      }
      return;
    }
    int topSize = top.getSize();
    // Raw slots at or above the top size are the player's inventory. With a 27-slot top, raw slot
    // 27 is the first player slot.
    if (rawSlot >= topSize) {
      if (cancelledByAnotherListener) {
        return;
      }
      if (!interactive(session)) {
        event.setCancelled(true);
        return;
      }
      handlePlayerInventoryClick(event, player, session);
      return;
    }

    // Every top-slot click is cancelled before any further checks, so vanilla handling never moves
    // items in or out of the menu.
    event.setCancelled(true);
    if (cancelledByAnotherListener || !sessions.isCurrent(session)) {
      return;
    }
    // An anvil top is the search menu. A plain click on the result slot submits the typed text,
    // and any click on the input slot keeps the current input.
    if (searchMenu) {
      if (session.isSearching()
          && rawSlot == SearchInventoryFactory.RESULT_SLOT
          && regularClick(event.getClick())
          && event.getView() instanceof AnvilView anvilView) {
        playButtons(player, session);
        sessions.submitSearch(player, session, anvilView);
      } else if (session.isSearching()
          && rawSlot == SearchInventoryFactory.INPUT_SLOT
          && event.getView() instanceof AnvilView anvilView) {
        sessions.preserveSearchInput(player, session, anvilView);
      }
      return;
    }
    // Menu slots act only while the session is open, not while it is searching or suspended.
    if (!session.isOpen()) {
      return;
    }
    // On the input slot, a shift-click pulls the item out and a plain left or right click goes to
    // input.click with a right-click flag. Other click types change nothing. The menu is redrawn
    // only when the controller reports a change.
    if (session.view() == MenuView.WORKSTATION
        && rawSlot == session.layout().workstation().inputSlot()) {
      boolean changed =
          shiftClick(event.getClick())
              ? input.shiftOut(player, session)
              : regularClick(event.getClick())
                  && input.click(
                      player, session, event.getClick() == ClickType.RIGHT);
      if (changed) {
        updateInput(player, session);
      }
      return;
    }
    MenuAction action = session.actionAt(rawSlot);
    // Shift-click crafts the maximum into the inventory and a plain click crafts one onto the
    // cursor. Other click types do nothing and play no button sound.
    if (action instanceof MenuAction.Craft craft) {
      if (craftClick(event.getClick())) {
        craft(
            player,
            session,
            craft.choice(),
            shiftClick(event.getClick())
                ? CraftMode.MAX_TO_INVENTORY
                : CraftMode.SINGLE_TO_CURSOR);
      }
    } else if (action != null && regularClick(event.getClick())) {
      playButtons(player, session);
      handleAction(player, session, action);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onPrepareSearch(PrepareAnvilEvent event) {
    if (!(event.getView().getPlayer() instanceof Player player)) {
      return;
    }
    // Search preparation is delegated only when the anvil belongs to a session.
    WorkstationSession session = sessions.sessionFor(player, event.getInventory());
    if (session != null) {
      sessions.prepareSearch(event, session);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
  public void onDrag(InventoryDragEvent event) {
    if (!(event.getWhoClicked() instanceof Player player)) {
      return;
    }
    WorkstationSession session =
        sessions.sessionFor(player, event.getView().getTopInventory());
    if (session == null) {
      return;
    }
    int topSize = event.getView().getTopInventory().getSize();
    // A drag touching any top slot is cancelled whole, because spreading items would place them
    // into the menu.
    if (event.getRawSlots().stream().anyMatch(slot -> slot < topSize)) {
      event.setCancelled(true);
      return;
    }
    // For drags that stay in the player's inventory, convertSlot turns raw slots into
    // player-inventory indexes, so they can be compared with the anchor's hotbar slot.
    ItemAnchor itemAnchor = itemAnchor(session);
    if (itemAnchor != null
        && event.getRawSlots().stream()
            .filter(slot -> slot >= topSize)
            .mapToInt(event.getView()::convertSlot)
            .anyMatch(slot -> slot == itemAnchor.hotbarSlot())) {
      event.setCancelled(true);
    }
  }

  /**
   * MONITOR runs after every other priority, so the close is final when this handler reacts.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onClose(InventoryCloseEvent event) {
    if (!(event.getPlayer() instanceof Player player)) {
      return;
    }
    WorkstationSession session =
        sessions.sessionFor(player, event.getView().getTopInventory());
    if (session != null) {
      // Closing the anvil while this session is still current only cancels an active search and
      // keeps the session. Any other close finishes it.
      if (event.getView().getTopInventory() instanceof AnvilInventory && sessions.isCurrent(session)) {
        if (session.isSearching()) {
          sessions.cancelSearch(player, session);
        }
        return;
      }
      sessions.finish(player, session);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
  public void onSwapHand(PlayerSwapHandItemsEvent event) {
    // Hand swapping is blocked for as long as the player has a current session.
    if (sessions.current(event.getPlayer()) != null) {
      event.setCancelled(true);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
  public void onHeldItemChange(PlayerItemHeldEvent event) {
    WorkstationSession session = sessions.current(event.getPlayer());
    ItemAnchor itemAnchor = session == null ? null : itemAnchor(session);
    // With an item anchor, the held item may not move away from the anchor's hotbar slot.
    if (itemAnchor != null && event.getNewSlot() != itemAnchor.hotbarSlot()) {
      event.setCancelled(true);
    }
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(PlayerQuitEvent event) {
    finishPlayer(event.getPlayer());
    playerCleanup.accept(event.getPlayer().getUniqueId());
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onKick(PlayerKickEvent event) {
    finishPlayer(event.getPlayer());
    playerCleanup.accept(event.getPlayer().getUniqueId());
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onDeath(PlayerDeathEvent event) {
    WorkstationSession session = sessions.current(event.getEntity());
    if (session != null) {
      // Death does not finish the session. It is suspended for recovery instead.
      sessions.suspendForRecovery(event.getEntity(), session);
    }
  }

  private void handlePlayerInventoryClick(
      InventoryClickEvent event, Player player, WorkstationSession session) {
    // getSlot is the index within the clicked player inventory, not the raw view slot, so it
    // matches the anchor's hotbar index.
    if (lockedItemSlot(session, event.getSlot())) {
      event.setCancelled(true);
      return;
    }
    // Creative clone and dropping from a slot pass through uncancelled.
    if (allowsCreativeClone(player.getGameMode(), event.getAction())) {
      return;
    }
    if (allowsPlayerInventoryDrop(event.getAction())) {
      return;
    }
    // Shift-clicks from the player's inventory are always cancelled. Only in the workstation view,
    // from the bottom inventory, with an open current session, does shiftInto move the stack into
    // the input.
    if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
      event.setCancelled(true);
      Inventory source = event.getClickedInventory();
      if (session.view() == MenuView.WORKSTATION
          && source != null
          && source == event.getView().getBottomInventory()
          && sessions.isCurrent(session)
          && session.isOpen()
          && input.shiftInto(player, session, source, event.getSlot())) {
        updateInput(player, session);
      }
    } else if (!regularClick(event.getClick())) {
      event.setCancelled(true);
    }
  }

  private void handleAction(
      Player player, WorkstationSession session, MenuAction action) {
    if (action instanceof MenuAction.Category category) {
      // switchView runs the supplied change. The category case passes on openCategory's boolean
      // result, and the catalog and back cases always supply true.
      sessions.switchView(player, session, () -> session.openCategory(category.inputId()));
      return;
    }
    if (action instanceof MenuAction.UnavailableRecipeItem unavailable) {
      messages.send(
          player, "recipe-item-unavailable", MessageService.value("item", unavailable.itemId()));
      return;
    }
    // Any action that is neither a category nor an unavailable item is handled as navigation.
    MenuAction.Navigation navigation = (MenuAction.Navigation) action;
    switch (navigation) {
      case OPEN_CATALOG ->
          sessions.switchView(
              player,
              session,
              () -> {
                session.openCatalog();
                return true;
              });
      case SEARCH -> sessions.openSearch(player, session);
      case BACK ->
          sessions.switchView(
              player,
              session,
              () -> {
                session.back();
                return true;
              });
      case PREVIOUS_PAGE -> session.movePage(-1);
      case NEXT_PAGE -> session.movePage(1);
    }
    // Page moves stay in the same view, so they need an explicit redraw. View switches and search
    // are handled by the session manager.
    if (navigation == MenuAction.Navigation.PREVIOUS_PAGE
        || navigation == MenuAction.Navigation.NEXT_PAGE) {
      refreshOrClose(player, session);
    }
  }

  private void craft(
      Player player, WorkstationSession session, RecipeOutput choice, CraftMode mode) {
    // Each failure result maps to a message key. Provider and internal errors share one message,
    // and every other result sends nothing.
    TransactionResult result = crafting.execute(player, session, choice, mode);
    switch (result) {
      case NO_PERMISSION -> messages.send(player, "no-permission");
      case INVALID_INPUT -> messages.send(player, "invalid-input");
      case CURSOR_BLOCKED -> messages.send(player, "output-blocked");
      case INVENTORY_FULL -> messages.send(player, "inventory-full");
      case PROVIDER_ERROR, INTERNAL_ERROR -> messages.send(player, "provider-unavailable");
      default -> {}
    }
  }

  private void playButtons(Player player, WorkstationSession session) {
    sounds.play(
        player, session.machine().sounds().buttons(), session.machine().id(), "buttons");
  }

  private void updateInput(Player player, WorkstationSession session) {
    // The redraw is skipped when the session is no longer the player's current one.
    if (sessions.isCurrent(session)) {
      refreshOrClose(player, session);
    }
  }

  private void refreshOrClose(Player player, WorkstationSession session) {
    sessions.refresh(player, session);
  }

  private void finishPlayer(Player player) {
    WorkstationSession session = sessions.current(player);
    if (session != null) {
      sessions.finish(player, session);
    }
  }

  private boolean regularClick(ClickType click) {
    return click == ClickType.LEFT || click == ClickType.RIGHT;
  }

  private boolean shiftClick(ClickType click) {
    return click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT;
  }

  private boolean craftClick(ClickType click) {
    return regularClick(click) || shiftClick(click);
  }

  private boolean interactive(WorkstationSession session) {
    return session.isOpen() || session.isSearching();
  }

  /**
   * These helpers are static and package-visible, and depend only on their arguments.
   */
  static boolean allowsCreativeClone(GameMode gameMode, InventoryAction action) {
    return gameMode == GameMode.CREATIVE && action == InventoryAction.CLONE_STACK;
  }

  static boolean allowsPlayerInventoryDrop(InventoryAction action) {
    return action == InventoryAction.DROP_ONE_SLOT || action == InventoryAction.DROP_ALL_SLOT;
  }

  static boolean allowsOutsideDrop(InventoryAction action) {
    return action == InventoryAction.DROP_ONE_CURSOR || action == InventoryAction.DROP_ALL_CURSOR;
  }

  private boolean lockedItemSlot(WorkstationSession session, int slot) {
    ItemAnchor anchor = itemAnchor(session);
    return anchor != null && anchor.hotbarSlot() == slot;
  }

  /**
   * Returns null unless the session has an interaction whose anchor is an ItemAnchor. The
   * slot-locking checks then allow everything.
   */
  private ItemAnchor itemAnchor(WorkstationSession session) {
    TriggerInteraction interaction = session.interaction();
    return interaction != null && interaction.anchor() instanceof ItemAnchor anchor
        ? anchor
        : null;
  }
}

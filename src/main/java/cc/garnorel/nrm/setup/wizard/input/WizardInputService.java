/*
 * Collects typed text from players through two prompt kinds. Anvil prompts open an anvil view and
 * keep an InputSession per player. handlePrepareAnvil redraws the output slot on each keystroke
 * and stores valid text on the output item, and handleClick reads that item, checks it again and
 * runs onConfirm. Dialog prompts show a Paper dialog, and a random token per call in
 * dialogSessions lets exactly one of save, cancel or timeout finish the prompt. Open, close and
 * confirm times are kept per player so other code can ask whether a prompt just changed state. The
 * handle methods expect the matching Bukkit events to be passed in, and their boolean results say
 * whether the event belonged to an anvil prompt.
 */
package cc.garnorel.nrm.setup.wizard.input;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.util.SchedulerCompat;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.plugin.Plugin;

public final class WizardInputService {

  private final Plugin plugin;

  /**
   * Every item this service creates carries this key, so removeWizardDummies can find copies that
   * reached the player's own inventory.
   */
  private final NamespacedKey dummyKey;
  /**
   * Holds the validated text on the confirm output item, so handleClick reads the same value that
   * passed validation.
   */
  private final NamespacedKey valueKey;

  /**
   * One anvil session per player; a new promptText overwrites the entry without cleaning up the
   * old one.
   */
  private final Map<UUID, InputSession> sessions = new ConcurrentHashMap<>();
  /**
   * Player to token of the dialog now in progress; callbacks act only while their token is still
   * mapped here.
   */
  private final Map<UUID, UUID> dialogSessions = new ConcurrentHashMap<>();
  /**
   * Timestamps in milliseconds from System.currentTimeMillis, overwritten on each new mark.
   */
  private final Map<UUID, Long> recentPromptClose = new ConcurrentHashMap<>();
  private final Map<UUID, Long> recentPromptOpen = new ConcurrentHashMap<>();
  private final Map<UUID, Long> recentPromptConfirm = new ConcurrentHashMap<>();
  /**
   * Two minutes, far longer than the 1500 ms window the wasRecent checks use, so pruning never
   * hides a marker those checks would still count.
   */
  private static final long RECENT_MARKER_TTL_MS = 120_000L;

  public WizardInputService(Plugin plugin) {
    this.plugin = plugin;
    this.dummyKey = new NamespacedKey(plugin, "wizard_anvil_dummy");
    this.valueKey = new NamespacedKey(plugin, "wizard_anvil_value");
  }

  public boolean isPrompting(Player player) {
    // Stays true from the prompt call until save, cancel, timeout, close or quit removes the
    // player's entry.
    return sessions.containsKey(player.getUniqueId()) || dialogSessions.containsKey(player.getUniqueId());
  }

  /**
   * Whether this service closed a prompt for the player within the last 1.5 seconds.
   */
  public boolean wasRecentPromptClose(Player player) {
    // Pruning before the read keeps the maps bounded; a player with no marker, or one pruned away,
    // gives false.
    pruneRecentMarkers();
    Long ts = recentPromptClose.get(player.getUniqueId());
    if (ts == null) {
      return false;
    }
    // Example: a marker at 10000 is still recent at 11200 (1200 < 1500) but no longer at 11500.
    return (System.currentTimeMillis() - ts) < 1500L;
  }

  /**
   * Same 1500 ms test against the time promptText or promptTextDialog was called.
   */
  public boolean wasRecentPromptOpen(Player player) {
    pruneRecentMarkers();
    Long ts = recentPromptOpen.get(player.getUniqueId());
    if (ts == null) {
      return false;
    }
    return (System.currentTimeMillis() - ts) < 1500L;
  }

  /**
   * Set only when a value was accepted, by either prompt kind.
   */
  public boolean wasRecentPromptConfirm(Player player) {
    pruneRecentMarkers();
    Long ts = recentPromptConfirm.get(player.getUniqueId());
    if (ts == null) {
      return false;
    }
    return (System.currentTimeMillis() - ts) < 1500L;
  }

  private void markPromptOpen(Player player) {
    pruneRecentMarkers();
    recentPromptOpen.put(player.getUniqueId(), System.currentTimeMillis());
  }

  private void markPromptClose(Player player) {
    pruneRecentMarkers();
    recentPromptClose.put(player.getUniqueId(), System.currentTimeMillis());
  }

  private void markPromptConfirm(Player player) {
    pruneRecentMarkers();
    recentPromptConfirm.put(player.getUniqueId(), System.currentTimeMillis());
  }

  /**
   * Opens an anvil-based text prompt.
   * - A placeholder paper is injected into slot 0 so the left input item is NOT empty.
   * - Players type in the rename box, then click the OUTPUT slot to submit.
   */
  public void promptText(Player player, String title, String placeholder, Predicate<String> validator, java.util.function.Consumer<String> onConfirm) {
    // Recorded before openInventory replaces whatever the player had open, so any check made while
    // that switch is handled already sees the prompt as opening.
    markPromptOpen(player);
    AnvilView view = (AnvilView) MenuType.ANVIL.create(player, I18n.component(title));
    player.openInventory(view);

    ItemStack left = WizardItems.paper("§f" + placeholder, "§7Type in the rename box", "§7Then click the output to §a§lSAVE");
    // Tagged so that if the paper ends up in the player's inventory, cleanupFor removes it.
    tagDummy(left);
    view.getTopInventory().setItem(0, left);

    // The top inventory is kept by reference so handlePrepareAnvil can ignore anvils this prompt
    // did not open.
    sessions.put(player.getUniqueId(), new InputSession(view.getTopInventory(), validator, onConfirm));
  }

  public void promptName(Player player, String title, String initial, Predicate<String> validator, Consumer<String> onConfirm, Runnable onCancel) {
    // Name prompts are dialog prompts limited to 64 characters.
    promptTextDialog(player, title, initial, 64, validator, onConfirm, onCancel);
  }

  public void promptTextDialog(Player player, String title, String initial, int maxLength,
      Predicate<String> validator, Consumer<String> onConfirm, Runnable onCancel) {
    UUID playerId = player.getUniqueId();
    // A fresh token per call means a re-prompt or a newer prompt makes every callback and timeout
    // of the older one a no-op.
    UUID token = UUID.randomUUID();
    dialogSessions.put(playerId, token);
    markPromptOpen(player);

    SchedulerCompat.runEntity(player, plugin, () -> {
      // Skips showing the dialog if the player left or a newer prompt replaced this token before
      // the task ran.
      if (!player.isOnline() || !token.equals(dialogSessions.get(playerId))) {
        return;
      }

      player.closeInventory();
      // Each button callback can fire once and expires after ten minutes.
      ClickCallback.Options options = ClickCallback.Options.builder()
          .uses(1)
          .lifetime(Duration.ofMinutes(10))
          .build();
      // Escape is disabled, so the dialog ends only through save, cancel or the timeout below.
      Dialog dialog = Dialog.create(builder -> builder.empty()
          .base(DialogBase.builder(I18n.component(title))
              .canCloseWithEscape(false)
              .afterAction(DialogBase.DialogAfterAction.CLOSE)
              .body(List.of(DialogBody.plainMessage(I18n.component("wizard.dialog.name.description", maxLength))))
              .inputs(List.of(DialogInput.text("value", I18n.component(title))
                  .initial(initial)
                  .maxLength(maxLength)
                  .width(300)
                  .build()))
              .build())
          .type(DialogType.confirmation(
              ActionButton.builder(I18n.component("wizard.dialog.save"))
                  .action(DialogAction.customClick((response, audience) -> {
                    // Clicks from any audience other than this player are ignored.
                    if (!(audience instanceof Player actor) || !actor.getUniqueId().equals(playerId)) {
                      return;
                    }
                    String value = response.getText("value");
                    // A missing value counts as empty text; whitespace at either end is dropped
                    // before checks.
                    String text = value == null ? "" : value.trim();
                    if (!plugin.isEnabled()) {
                      return;
                    }
                    SchedulerCompat.runEntity(player, plugin, () -> {
                      // remove(playerId, token) succeeds only for the first of save, cancel and
                      // timeout to arrive, so only one of them finishes the prompt.
                      if (!player.isOnline() || !dialogSessions.remove(playerId, token)) {
                        return;
                      }
                      markPromptClose(player);
                      player.closeDialog();
                      // Blank, too long or rejected text reopens the dialog with a new token and
                      // timeout; text within the limit is kept as the initial value, while for
                      // example 70 characters against a 64 limit reopens it empty.
                      if (text.isBlank() || text.length() > maxLength || !validator.test(text)) {
                        player.sendMessage(I18n.t("wizard.dialog.invalid_name", maxLength));
                        promptTextDialog(player, title, text.length() <= maxLength ? text : "", maxLength,
                            validator, onConfirm, onCancel);
                        return;
                      }
                      // Marked before onConfirm runs, so code that onConfirm triggers already sees
                      // the confirmation.
                      markPromptConfirm(player);
                      onConfirm.accept(text);
                    });
                  }, options))
                  .build(),
              ActionButton.builder(I18n.component("wizard.dialog.cancel"))
                  .action(DialogAction.customClick((response, audience) -> {
                    if (!(audience instanceof Player actor) || !actor.getUniqueId().equals(playerId)) {
                      return;
                    }
                    if (!plugin.isEnabled()) {
                      return;
                    }
                    SchedulerCompat.runEntity(player, plugin, () -> {
                      if (!player.isOnline() || !dialogSessions.remove(playerId, token)) {
                        return;
                      }
                      markPromptClose(player);
                      player.closeDialog();
                      // Cancel closes the dialog first, then hands control back through onCancel.
                      onCancel.run();
                    });
                  }, options))
                  .build())));
      player.showDialog(dialog);
    });

    SchedulerCompat.runEntityDelayed(player, plugin, 12_000L, () -> {
      // If save or cancel already claimed the token, or the player quit, nothing happens;
      // otherwise it acts like the cancel button.
      if (!dialogSessions.remove(playerId, token)) {
        return;
      }
      markPromptClose(player);
      player.closeDialog();
      onCancel.run();
    });
  }

  public void promptInt(Player player, String title, String placeholder, int min, int max, java.util.function.IntConsumer onConfirm) {
    // Accepts only text that parses as an int within min..max inclusive. For example, with 1..30,
    // " 7 " passes, "45" fails, and "abc" or a value beyond int range fails through the caught
    // exception.
    promptText(player, title, placeholder, s -> {
      try {
        int v = Integer.parseInt(s.trim());
        return v >= min && v <= max;
      } catch (Exception ex) {
        return false;
      }
    }, s -> onConfirm.accept(Integer.parseInt(s.trim())));
  }

  public void promptInt(Player player, String title, String placeholder, java.util.function.IntConsumer onConfirm) {
    // The lower bound of 0 rejects negative numbers.
    promptInt(player, title, placeholder, 0, Integer.MAX_VALUE, onConfirm);
  }

  // ------------------------- Event handling -------------------------

  public boolean handlePrepareAnvil(PrepareAnvilEvent e) {
    // A false return means the event is not part of a wizard prompt; true means this method
    // already set the result item.
    if (e.getViewers().isEmpty()) return false;
    if (!(e.getViewers().get(0) instanceof Player player)) return false;

    InputSession session = sessions.get(player.getUniqueId());
    if (session == null) return false;

    // Ensure this PrepareAnvil belongs to the session opened by the wizard
    if (session.inv() != e.getInventory()) return false;

    // Color codes are stripped and whitespace trimmed, so typing only formatting counts as empty.
    String typed = readRenameText(e);

    // Anvil results cost XP; force cost to 0 on every PrepareAnvil event.
    try {
      // Each setter's failure is swallowed so the result item below is still set.
      e.getView().setRepairCost(0);
      e.getView().setRepairItemCountCost(0);
      e.getView().setMaximumRepairCost(0);
    } catch (Throwable ignored) {}

    // Empty typing => show guidance output.
    if (typed.isEmpty()) {
      ItemStack barrier = WizardItems.barrier(
          "§4§lTYPE ABOVE ↑",
          "§7Type a value in the rename box",
          "§7Then click the output slot to save"
      );
      // Barrier results are tagged but carry no valueKey, which makes handleClick fall back to the
      // rename box.
      tagDummy(barrier);
      e.setResult(barrier);
      return true;
    }

    // Invalid => show warning.
    if (!session.validator().test(typed)) {
      ItemStack barrier = WizardItems.barrier(
          "§c§lINVALID",
          "§7Value: §f" + typed,
          "§7Fix it, then click output to save"
      );
      tagDummy(barrier);
      e.setResult(barrier);
      return true;
    }

    // Valid => show confirm output.
    ItemStack res = WizardItems.paper(
        "§2§lCLICK ME TO SAVE",
        "§8────────────────────────",
        "§7Value: §f" + typed,
        "§a§lCLICK OUTPUT TO CONFIRM",
        "§8────────────────────────"
    );
    tagDummy(res);
    var meta = res.getItemMeta();
    // The stored string is the exact text the validator just accepted.
    meta.getPersistentDataContainer().set(valueKey, org.bukkit.persistence.PersistentDataType.STRING, typed);
    res.setItemMeta(meta);
    e.setResult(res);
    return true;
  }

  public boolean handleClick(InventoryClickEvent e) {
    // Events from players without an anvil session return false and run normally.
    if (!(e.getWhoClicked() instanceof Player player)) return false;

    InputSession session = sessions.get(player.getUniqueId());
    if (session == null) return false;
    // While a session exists, clicks in a non-anvil top inventory are left alone and the session
    // stays.
    if (!(e.getView().getTopInventory() instanceof AnvilInventory)) return false;

    // We control all anvil clicks in wizard mode.
    e.setCancelled(true);

    // Only output slot submits.
    if (e.getRawSlot() != 2) {
      // Clicking an input slot cancels the prompt.
      if (e.getRawSlot() == 0 || e.getRawSlot() == 1) {
        // Clicking either input slot ends the prompt without calling onConfirm, since anvil
        // prompts have no cancel callback; clicks elsewhere, such as in the player's inventory,
        // stay cancelled and leave the prompt open.
        markPromptClose(player);
        cleanupFor(player);
        player.closeInventory();
      }
      return true;
    }

    // Read output slot for the latest validated text.
    String text = "";
    // Only the valid confirm item carries the value, so a blank result here means a barrier or
    // empty output was clicked.
    ItemStack cur = e.getView().getTopInventory().getItem(2);
    if (cur != null && cur.hasItemMeta()) {
      String pdc = cur.getItemMeta().getPersistentDataContainer().get(valueKey, org.bukkit.persistence.PersistentDataType.STRING);
      if (pdc != null) text = pdc;
    }

    // Fallback text from the rename box has not been validated, which is why the checks below run
    // again.
    if (text.isBlank()) {
      try {
        String rt = ((AnvilInventory) e.getView().getTopInventory()).getRenameText();
        text = rt == null ? "" : stripColor(rt).trim();
      } catch (Throwable ignored) {
        text = "";
      }
    }

    // Normalize: strip formatting codes.
    text = stripColor(text).trim();

    if (text.isEmpty()) {
      player.sendMessage(I18n.t("§cEnter a value."));
      return true;
    }
    // An invalid value only sends a message; the anvil stays open for another try.
    if (!session.validator().test(text)) {
      player.sendMessage(I18n.t("§cInvalid value: §f" + text));
      return true;
    }

    // Clear the anvil slots and cursor before closing.
    try {
      // With the click cancelled, emptying the slots and cursor keeps the placeholder and result
      // from being handed back to the player when the anvil closes.
      e.setCurrentItem(null);
      player.setItemOnCursor(null);
      e.getView().getTopInventory().setItem(2, null);
      e.getView().getTopInventory().setItem(0, null);
      e.getView().getTopInventory().setItem(1, null);
    } catch (Throwable ignored) {}

    markPromptClose(player);
    markPromptConfirm(player);
    // The session is removed before closeInventory, so the close event that follows finds no
    // session in handleClose and does nothing.
    cleanupFor(player);
    player.sendMessage(I18n.t("§aSaved."));
    player.closeInventory();

    String finalText = text;
    Consumer<String> onConfirm = session.onConfirm();
    // onConfirm is deferred to the player's scheduler, so it runs after the anvil has closed and
    // outside this click event.
    SchedulerCompat.runEntity(player, plugin, () -> onConfirm.accept(finalText));
    return true;
  }

  public void handleClose(InventoryCloseEvent e) {
    // Closing the anvil any other way, such as with Escape, ends the prompt without calling
    // onConfirm.
    if (!(e.getPlayer() instanceof Player player)) return;
    InputSession session = sessions.get(player.getUniqueId());
    if (session == null) return;
    if (!(e.getView().getTopInventory() instanceof AnvilInventory)) return;

    markPromptClose(player);
    cleanupFor(player);
  }

  public void handleQuit(PlayerQuitEvent e) {
    Player player = e.getPlayer();
    UUID id = player.getUniqueId();
    // Dropping the token makes pending dialog callbacks and the timeout find no match, so onCancel
    // does not run for a player who quit.
    dialogSessions.remove(id);
    recentPromptOpen.remove(id);
    recentPromptClose.remove(id);
    recentPromptConfirm.remove(id);
    if (!sessions.containsKey(id)) {
      return;
    }
    cleanupFor(player);
  }

  private void pruneRecentMarkers() {
    // Drops entries older than the TTL from all three maps; called on every mark and every query,
    // so its cost grows with the number of entries.
    long now = System.currentTimeMillis();
    recentPromptOpen.entrySet().removeIf(e -> (now - e.getValue()) > RECENT_MARKER_TTL_MS);
    recentPromptClose.entrySet().removeIf(e -> (now - e.getValue()) > RECENT_MARKER_TTL_MS);
    recentPromptConfirm.entrySet().removeIf(e -> (now - e.getValue()) > RECENT_MARKER_TTL_MS);
  }

  // ------------------------- Internals -------------------------

  private void cleanupFor(Player player) {
    // Clearing the session's anvil before sweeping stops its items from being returned to the
    // player, and the sweep then removes any tagged item already in the player's inventory.
    InputSession session = sessions.remove(player.getUniqueId());
    if (session != null) {
      try {
        session.inv().clear();
      } catch (Throwable ignored) {
      }
    }
    removeWizardDummies(player);
  }

  private void tagDummy(ItemStack it) {
    try {
      var meta = it.getItemMeta();
      // A byte of 1 under dummyKey marks the item; if meta access fails the item simply stays
      // untagged.
      meta.getPersistentDataContainer().set(dummyKey, org.bukkit.persistence.PersistentDataType.BYTE, (byte) 1);
      it.setItemMeta(meta);
    } catch (Throwable ignored) {}
  }

  /**
   * Removes any wizard dummy items that ended up in the player's inventory.
   */
  private void removeWizardDummies(Player player) {
    // Checks every index below getSize and calls updateInventory only when at least one item was
    // removed.
    try {
      PlayerInventory inv = player.getInventory();
      boolean changed = false;
      for (int i = 0; i < inv.getSize(); i++) {
        ItemStack it = inv.getItem(i);
        if (it == null || it.getType().isAir() || !it.hasItemMeta()) continue;
        var pdc = it.getItemMeta().getPersistentDataContainer();
        if (pdc.has(dummyKey, org.bukkit.persistence.PersistentDataType.BYTE)) {
          inv.setItem(i, null);
          changed = true;
        }
      }
      if (changed) {
        player.updateInventory();
      }
    } catch (Throwable ignored) {}
  }

  /**
   * Tries the view's rename text first, then the inventory's, and uses empty text if both throw or
   * return null.
   */
  private String readRenameText(PrepareAnvilEvent e) {
    String typed;
    try {
      typed = e.getView().getRenameText();
    } catch (Throwable ignored) {
      try {
        typed = e.getInventory().getRenameText();
      } catch (Throwable ignored2) {
        typed = "";
      }
    }
    if (typed == null) typed = "";
    typed = stripColor(typed);
    return typed == null ? "" : typed.trim();
  }

  private static String stripColor(String s) {
    // Removes the formatting codes that ChatColor recognises, leaving the plain text.
    return ChatColor.stripColor(s);
  }

  /**
   * inv is compared by reference in handlePrepareAnvil; validator and onConfirm are the callbacks
   * given to promptText.
   */
  private record InputSession(Inventory inv, Predicate<String> validator, java.util.function.Consumer<String> onConfirm) {}

  private static final class WizardItems {
    /**
     * Paper items mark a placeholder or a valid value ready to save.
     */
    static ItemStack paper(String name, String... lore) {
      return item(Material.PAPER, name, lore);
    }

    static ItemStack barrier(String name, String... lore) {
      // Barrier items mark empty or invalid input.
      return item(Material.BARRIER, name, lore);
    }

    private static ItemStack item(Material type, String name, String... lore) {
      ItemStack it = new ItemStack(type);
      var meta = it.getItemMeta();
      // Both name and lore pass through I18n.t before being set; lore is set only when at least
      // one line is given.
      meta.setDisplayName(I18n.t(name));
      if (lore != null && lore.length > 0) {
        meta.setLore(I18n.t(List.of(lore)));
      }
      it.setItemMeta(meta);
      return it;
    }
  }
}

// Stand-in for the Paper server (no registry here serves it): an online player.
package org.bukkit.standin;

import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player for one session (join to quit); messages, inventories and dialogs show in the output. */
final class PlayerImpl extends EntityImpl implements Player {
    private final String name;
    private final PlayerInventoryImpl inventory = new PlayerInventoryImpl();
    private final ViewImpl ownView;
    private volatile ViewImpl open;
    private ItemStack cursor;
    volatile DialogImpl dialog;
    final Map<Particle, Integer> particles = new ConcurrentHashMap<>();
    private ViewImpl shown;
    private String shownRender;

    PlayerImpl(WorldImpl world, String name, Location location) {
        super(world, EntityType.PLAYER, StandInServer.offlineUuid(name), location);
        this.name = name;
        this.ownView = new ViewImpl(this, new InventoryImpl(null, 5, "Crafting"), "Crafting");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        Text.deliver(name, message);
    }

    @Override
    public void sendMessage(Component message) {
        Text.deliver(name, Text.plain(message));
    }

    @Override
    public boolean hasPermission(String node) {
        return server().hasPermission(getUniqueId(), isOp(), node);
    }

    @Override
    public boolean isOp() {
        return server().isOp(getUniqueId());
    }

    @Override
    public void setOp(boolean value) {
        server().setOp(getUniqueId(), value);
    }

    @Override
    public boolean isOnline() {
        return valid;
    }

    @Override
    public boolean hasPlayedBefore() {
        return server().hasPlayedBefore(getUniqueId());
    }

    @Override
    public Player getPlayer() {
        return valid ? this : null;
    }

    @Override
    public boolean isFlying() {
        // Always false in this stub, whereas Paper reports whether the player is currently flying.
        return false;
    }

    @Override
    public GameMode getGameMode() {
        // Always SURVIVAL in this stub, whereas Paper returns the game mode the player is actually
        // in.
        return GameMode.SURVIVAL;
    }

    @Override
    public boolean performCommand(String command) {
        return server().dispatchCommand(this, command);
    }

    @Override
    public void updateInventory() {
        // the output shows inventory changes by itself
    }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
            double offsetX, double offsetY, double offsetZ, double extra, T data) {
        // Only tallies a count per particle kind, and a count below one is tallied as one;
        // position, offsets, extra and data are ignored, whereas Paper sends the particles to the
        // player's client.
        particles.merge(particle, Math.max(1, count), Integer::sum);
    }

    @Override
    boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to);
        server().plugins.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        moveTo(to);
        return true;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        ViewImpl view = open;
        return view != null ? view : ownView;
    }

    @Override
    public InventoryView openInventory(Inventory inv) {
        ViewImpl view = new ViewImpl(this, inv, ((InventoryImpl) inv).title);
        openInventory(view);
        return view;
    }

    @Override
    public void openInventory(InventoryView view) {
        if (view == ownView) {
            closeInventory();
            return;
        }
        if (open != null) {
            closeInventory();
        }
        // No InventoryOpenEvent is fired here, so listeners can neither see nor cancel the
        // opening, unlike Paper.
        open = (ViewImpl) view;
        ((InventoryImpl) view.getTopInventory()).viewers.add(this);
    }

    /** Fires InventoryCloseEvent; an anvil gives its inputs back, the cursor goes back to the inventory. */
    @Override
    public void closeInventory() {
        ViewImpl old = open;
        if (old == null) {
            return;
        }
        open = null;
        ((InventoryImpl) old.getTopInventory()).viewers.remove(this);
        server().plugins.callEvent(new InventoryCloseEvent(old));
        if (old instanceof AnvilViewImpl anvil) {
            for (int slot = 0; slot < 2; slot++) {
                ItemStack item = anvil.getTopInventory().getItem(slot);
                if (item != null) {
                    inventory.addItem(item);
                    anvil.getTopInventory().setItem(slot, null);
                }
            }
        }
        if (cursor != null) {
            inventory.addItem(cursor);
            cursor = null;
        }
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() ? null : item;
    }

    @Override
    public void showDialog(DialogLike dialogLike) {
        if (!(dialogLike instanceof DialogImpl shownDialog)) {
            return;
        }
        dialog = shownDialog;
        server().console().dialogShown(shownDialog);
        StandIn.print(name + " dialog \"" + Text.plain(shownDialog.base().title()) + "\"");
        shownDialog.base().body().forEach(b -> {
            if (b instanceof PlainMessageDialogBody body) {
                StandIn.print("  " + Text.plain(body.contents()));
            }
        });
        for (DialogInput input : shownDialog.base().inputs()) {
            if (input instanceof TextDialogInput text) {
                StandIn.print("  input " + text.key() + " \"" + Text.plain(text.label()) + "\" = \"" + text.initial() + "\"");
            }
        }
        for (ActionButton button : shownDialog.buttons()) {
            StandIn.print("  button \"" + Text.plain(button.label()) + "\"");
        }
    }

    @Override
    public void closeDialog() {
        if (dialog != null) {
            dialog = null;
            StandIn.print(name + " dialog closed");
        }
    }

    /** Prints the open inventory when it opened or changed since last time, and a line when it closed. */
    void reportView() {
        ViewImpl view = open;
        if (view == null) {
            if (shown != null) {
                StandIn.print(name + " closes \"" + Text.plainLegacy(shown.getTitle()) + "\"");
                shown = null;
                shownRender = null;
            }
            return;
        }
        String render = view.render();
        if (view != shown || !render.equals(shownRender)) {
            String[] lines = render.split("\n");
            StandIn.print(name + " sees " + lines[0]);
            for (int i = 1; i < lines.length; i++) {
                StandIn.print(lines[i]);
            }
            shown = view;
            shownRender = render;
        }
    }

    /** Particle counts by kind, e.g. "DUST 120, TRAIL 4". */
    String particleCounts() {
        StringBuilder sb = new StringBuilder();
        new TreeMap<>(particles).forEach((k, v) -> sb.append(sb.isEmpty() ? "" : ", ").append(k).append(' ').append(v));
        return sb.isEmpty() ? "none" : sb.toString();
    }
}

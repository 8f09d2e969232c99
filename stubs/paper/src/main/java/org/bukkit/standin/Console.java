// Stand-in for the Paper server (no registry here serves it): its console lines.
package org.bukkit.standin;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Level;
import net.kyori.adventure.text.event.ClickCallback;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Reads one console line and does what it says, on the main thread. */
final class Console {
    private record Line(String usage, Consumer<String[]> handler) {
    }

    private final StandInServer server;
    private final Map<String, Line> lines = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Per custom-click action: when it was first shown and how often it was pressed. */
    private final Map<DialogAction.CustomClickAction, long[]> actionUses = Collections.synchronizedMap(new WeakHashMap<>());

    Console(StandInServer server) {
        this.server = server;
        register("join", "join <player> [op]", this::join);
        register("quit", "quit <player>", a -> quit(player(a[0])));
        register("perm", "perm <player> <node> [true|false]", a ->
                server.grant(StandInServer.offlineUuid(a[0]), a[1], a.length < 3 || bool(a[2])));
        register("tp", "tp <player> <world> <x> <y> <z>", this::tp);
        register("click", "click <player> <slot> [left|right|shift_left|shift_right|middle]", this::click);
        register("close", "close <player>", a -> player(a[0]).closeInventory());
        register("dialog", "dialog <player> <button text> [key=value ...]", this::dialog);
        register("anvil", "anvil <player> <text>", this::anvil);
        register("place", "place <player> <x> <y> <z> <material>", this::place);
        register("break", "break <player> <x> <y> <z>", this::breakBlock);
        register("sign", "sign <player> <x> <y> <z> <l1>|<l2>|<l3>|<l4>", this::sign);
        register("interact", "interact <player> <x> <y> <z>", a -> call(new PlayerInteractEvent(player(a[0]),
                Action.RIGHT_CLICK_BLOCK, server.world.getBlockAt(num(a[1]), num(a[2]), num(a[3])))));
        register("spawn", "spawn <entity type> <x> <y> <z>", this::spawn);
        register("tab", "tab <player|console> /<command line>", a -> { });
        register("particles", "particles <player>", a -> print(a[0] + " particles: " + player(a[0]).particleCounts()));
    }

    void register(String verb, String usage, Consumer<String[]> handler) {
        lines.put(verb.toLowerCase(Locale.ROOT), new Line(usage, handler));
    }

    void handle(String line) {
        String[] words = line.strip().split("\\s+");
        String verb = words[0].toLowerCase(Locale.ROOT);
        String rest = line.strip().substring(words[0].length()).strip();
        try {
            if (verb.equals("console:")) {
                consoleCommand(rest);
            } else if (verb.equals("tab")) {
                tab(line.stripLeading().split(" ", 3));
            } else if (verb.endsWith(":") && verb.length() > 1) {
                chat(player(words[0].substring(0, words[0].length() - 1)), rest);
            } else if (lines.containsKey(verb)) {
                lines.get(verb).handler().accept(Arrays.copyOfRange(words, 1, words.length));
            } else {
                List<String> usages = new ArrayList<>(List.of("<player>: <text>", "console: <command>"));
                lines.values().forEach(l -> usages.add(l.usage()));
                usages.addAll(List.of("wait <seconds>", "stop"));
                print("Unknown line \"" + line.strip() + "\"; lines: " + String.join(" | ", usages));
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            Line known = lines.get(verb);
            print("Bad line \"" + line.strip() + "\": " + e.getMessage() + (known == null ? "" : "; usage: " + known.usage()));
        } catch (RuntimeException e) {
            StandInServer.LOG.log(Level.SEVERE, "Console line \"" + line.strip() + "\" failed", e);
        }
    }

    private void print(String line) {
        server.print(line);
    }

    private void call(Event event) {
        server.plugins.callEvent(event);
    }

    private PlayerImpl player(String name) {
        PlayerImpl p = (PlayerImpl) server.getPlayer(name);
        if (p == null) {
            throw new IllegalArgumentException("no player named " + name + " is online");
        }
        return p;
    }

    private static int num(String s) {
        return Integer.parseInt(s);
    }

    private static boolean bool(String s) {
        if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false")) {
            throw new IllegalArgumentException("expected true or false, got " + s);
        }
        return Boolean.parseBoolean(s);
    }

    private static String words(String[] a, int from) {
        return String.join(" ", Arrays.copyOfRange(a, from, a.length));
    }

    private void join(String[] a) {
        if (server.getPlayer(a[0]) != null) {
            throw new IllegalArgumentException(a[0] + " is already online");
        }
        PlayerImpl p = new PlayerImpl(server.world, a[0], server.world.getSpawnLocation());
        if (a.length > 1 && a[1].equalsIgnoreCase("op")) {
            p.setOp(true);
        }
        server.addPlayer(p);
        p.moveTo(p.getLocation());
        call(new EntityAddToWorldEvent(p));
        // Only these two events fire on join; the server also fires the pre-login and login events
        // first, and it broadcasts the join message of PlayerJoinEvent, which is ignored here.
        call(new PlayerJoinEvent(p));
        StandInServer.LOG.info(p.getName() + " joined the game");
    }

    private void quit(PlayerImpl p) {
        p.closeInventory();
        p.dialog = null;
        call(new PlayerQuitEvent(p));
        server.removePlayer(p);
        p.valid = false;
        call(new EntityRemoveFromWorldEvent(p));
        server.scheduler.retire(p);
        // The quit message of PlayerQuitEvent is ignored here, while the server broadcasts it.
        StandInServer.LOG.info(p.getName() + " left the game");
    }

    private void tp(String[] a) {
        PlayerImpl p = player(a[0]);
        World world = server.getWorld(a[1]);
        if (world == null) {
            throw new IllegalArgumentException("no world named " + a[1]);
        }
        Location to = new Location(world, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]),
                p.location.getYaw(), p.location.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(p, p.getLocation(), to);
        call(event);
        if (event.isCancelled()) {
            print(p.getName() + " could not move: the move was cancelled");
        } else {
            p.moveTo(event.getTo());
        }
    }

    /** Fires InventoryClickEvent; unless cancelled, the click moves items as the game would. */
    private void click(String[] a) {
        PlayerImpl p = player(a[0]);
        int raw = num(a[1]);
        ClickType type = a.length > 2 ? ClickType.valueOf(a[2].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
        InventoryView view = p.getOpenInventory();
        if (view.getInventory(raw) == null) {
            throw new IllegalArgumentException("slot " + raw + " is outside the open inventory");
        }
        InventoryClickEvent event = new InventoryClickEvent(view, raw, type);
        call(event);
        if (event.isCancelled() || p.getOpenInventory() != view) {
            return;
        }
        Inventory clicked = view.getInventory(raw);
        int slot = view.convertSlot(raw);
        ItemStack current = clicked.getItem(slot);
        if (type.isShiftClick()) {
            if (current != null) {
                Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                Map<Integer, ItemStack> left = other.addItem(current);
                clicked.setItem(slot, left.isEmpty() ? null : left.get(0));
            }
        } else if (type != ClickType.MIDDLE) {
            // Left and right clicks both swap the whole cursor and slot; in the game a right click
            // picks up half a stack or places one item, and like items merge instead of swapping.
            clicked.setItem(slot, p.getItemOnCursor());
            p.setItemOnCursor(current);
        }
    }

    /** Presses a button of the shown dialog, with the inputs' values (their initial ones unless given). */
    private void dialog(String[] a) {
        PlayerImpl p = player(a[0]);
        DialogImpl shown = p.dialog;
        if (shown == null) {
            throw new IllegalArgumentException(p.getName() + " has no dialog open");
        }
        StringBuilder label = new StringBuilder();
        Map<String, String> given = new HashMap<>();
        String key = null;
        for (int i = 1; i < a.length; i++) {
            int eq = a[i].indexOf('=');
            if (eq > 0) {
                key = a[i].substring(0, eq);
                given.put(key, a[i].substring(eq + 1));
            } else if (key != null) {
                given.merge(key, " " + a[i], String::concat);
            } else {
                label.append(label.isEmpty() ? "" : " ").append(a[i]);
            }
        }
        ActionButton button = shown.buttons().stream()
                .filter(b -> Text.plain(b.label()).equalsIgnoreCase(label.toString()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("the dialog has no button \"" + label + "\""));
        Map<String, String> values = new HashMap<>();
        for (DialogInput input : shown.base().inputs()) {
            if (input instanceof TextDialogInput text) {
                values.put(text.key(), given.getOrDefault(text.key(), text.initial()));
            }
        }
        if (shown.base().afterAction() == DialogBase.DialogAfterAction.CLOSE) {
            p.closeDialog();
        }
        if (button.action() instanceof DialogAction.CustomClickAction action) {
            if (use(action)) {
                try {
                    action.callback().accept(values::get, p);
                } catch (RuntimeException e) {
                    StandInServer.LOG.log(Level.SEVERE, "Could not run the action of dialog button \"" + label + "\"", e);
                }
            } else {
                print(p.getName() + " dialog button \"" + label + "\" has expired");
            }
        }
    }

    void dialogShown(DialogImpl dialog) {
        for (ActionButton button : dialog.buttons()) {
            if (button.action() instanceof DialogAction.CustomClickAction action) {
                actionUses.putIfAbsent(action, new long[] {System.currentTimeMillis(), 0});
            }
        }
    }

    /** Counts a press; false once the action's uses or lifetime are spent. */
    private boolean use(DialogAction.CustomClickAction action) {
        long[] use = actionUses.computeIfAbsent(action, k -> new long[] {System.currentTimeMillis(), 0});
        ClickCallback.Options options = action.options();
        if (options != null) {
            if (options.uses() != ClickCallback.UNLIMITED_USES && use[1] >= options.uses()) {
                return false;
            }
            if (System.currentTimeMillis() - use[0] > options.lifetime().toMillis()) {
                return false;
            }
        }
        use[1]++;
        return true;
    }

    /** Types into the open anvil's rename box; PrepareAnvilEvent decides what lands in the result slot. */
    private void anvil(String[] a) {
        PlayerImpl p = player(a[0]);
        if (!(p.getOpenInventory() instanceof AnvilViewImpl view)) {
            throw new IllegalArgumentException(p.getName() + " has no anvil open");
        }
        String text = words(a, 1);
        view.getTopInventory().renameText = text;
        ItemStack left = view.getTopInventory().getItem(0);
        ItemStack result = null;
        // Only the rename is worked out: the right-hand slot and the repair cost play no part, as
        // they do in the game.
        if (left != null && !text.isEmpty()) {
            result = left.clone();
            ItemMeta meta = result.getItemMeta();
            meta.setDisplayName(text);
            result.setItemMeta(meta);
        }
        PrepareAnvilEvent event = new PrepareAnvilEvent(view, result);
        call(event);
        view.getTopInventory().setItem(2, event.getResult());
    }

    private void place(String[] a) {
        PlayerImpl p = player(a[0]);
        Material type = Material.matchMaterial(a[4]);
        if (type == null || type.isAir()) {
            throw new IllegalArgumentException("no block material " + a[4]);
        }
        if (placed(p, num(a[1]), num(a[2]), num(a[3]), type)) {
            print(p.getName() + " placed " + type + " at " + a[1] + " " + a[2] + " " + a[3]);
        }
    }

    /** Sets the block and fires BlockPlaceEvent; a cancelled place puts the old block back. */
    private boolean placed(PlayerImpl p, int x, int y, int z, Material type) {
        WorldImpl.Stored before = server.world.stored(x, y, z);
        server.world.put(x, y, z, new WorldImpl.Stored(type));
        BlockPlaceEvent event = new BlockPlaceEvent(server.world.getBlockAt(x, y, z), p);
        call(event);
        if (event.isCancelled()) {
            server.world.put(x, y, z, before);
            print(p.getName() + " could not place " + type + " at " + x + " " + y + " " + z);
            return false;
        }
        return true;
    }

    private void breakBlock(String[] a) {
        PlayerImpl p = player(a[0]);
        int x = num(a[1]);
        int y = num(a[2]);
        int z = num(a[3]);
        Material type = server.world.typeAt(x, y, z);
        if (type.isAir()) {
            throw new IllegalArgumentException("there is no block at " + x + " " + y + " " + z);
        }
        BlockBreakEvent event = new BlockBreakEvent(server.world.getBlockAt(x, y, z), p);
        call(event);
        if (event.isCancelled()) {
            print(p.getName() + " could not break " + type + " at " + x + " " + y + " " + z);
        } else {
            // The block is only cleared: unlike the server, nothing drops, and the event's drop
            // and experience settings are not read.
            server.world.put(x, y, z, null);
            print(p.getName() + " broke " + type + " at " + x + " " + y + " " + z);
        }
    }

    /** Places a sign, then SignChangeEvent; the sign keeps the lines the event leaves. */
    private void sign(String[] a) {
        PlayerImpl p = player(a[0]);
        int x = num(a[1]);
        int y = num(a[2]);
        int z = num(a[3]);
        String[] given = words(a, 4).split("\\|", -1);
        if (given.length > 4) {
            throw new IllegalArgumentException("a sign has four lines");
        }
        String[] text = {"", "", "", ""};
        System.arraycopy(given, 0, text, 0, given.length);
        if (!placed(p, x, y, z, Material.OAK_SIGN)) {
            return;
        }
        BlockImpl block = (BlockImpl) server.world.getBlockAt(x, y, z);
        SignChangeEvent event = new SignChangeEvent(block, p, text);
        call(event);
        if (event.isCancelled()) {
            print(p.getName() + " could not write the sign at " + x + " " + y + " " + z);
            return;
        }
        if (block.getState() instanceof SignImpl sign) {
            for (int i = 0; i < 4; i++) {
                sign.setLine(i, event.getLine(i));
            }
            sign.update(true, false);
            print(p.getName() + " wrote the sign at " + x + " " + y + " " + z + ": "
                    + String.join("|", Arrays.stream(sign.getLines()).map(ChatColor::stripColor).toList()));
        }
    }

    private void spawn(String[] a) {
        EntityType type = EntityType.valueOf(a[0].toUpperCase(Locale.ROOT));
        if (type == EntityType.PLAYER) {
            throw new IllegalArgumentException("players join, they are not spawned");
        }
        Location at = new Location(server.world, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
        EntityImpl entity = new EntityImpl(server.world, type, UUID.randomUUID(), at);
        CreatureSpawnEvent event = new CreatureSpawnEvent(entity);
        call(event);
        String where = " at " + a[1] + " " + a[2] + " " + a[3];
        if (event.isCancelled()) {
            print(type + " could not spawn" + where);
            return;
        }
        server.world.entities.add(entity);
        entity.moveTo(at);
        call(new EntityAddToWorldEvent(entity));
        print(type + " spawned" + where);
    }

    private void chat(PlayerImpl p, String message) {
        if (message.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, message);
            call(event);
            if (!event.isCancelled()) {
                server.dispatchCommand(p, event.getMessage().substring(1));
            }
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, message);
        // The main thread waits here for the chat event, while the server handles chat off the
        // main thread without blocking it.
        CompletableFuture.runAsync(() -> call(event)).join();
        if (!event.isCancelled()) {
            // The event's format and recipients are ignored: every online player gets "<name>
            // message", where the server formats with getFormat and sends only to getRecipients.
            server.getOnlinePlayers().forEach(q -> q.sendMessage("<" + p.getName() + "> " + event.getMessage()));
        }
    }

    private void consoleCommand(String command) {
        CommandSender console = server.getConsoleSender();
        ServerCommandEvent event = new ServerCommandEvent(console, command.startsWith("/") ? command.substring(1) : command);
        call(event);
        if (!event.isCancelled()) {
            server.dispatchCommand(console, event.getCommand());
        }
    }

    /** "tab <who> /<line>": prints what the command's tab completer offers for the last word. */
    private void tab(String[] parts) {
        CommandSender sender = parts[1].equalsIgnoreCase("console") ? server.getConsoleSender() : player(parts[1]);
        String commandLine = parts[2].startsWith("/") ? parts[2].substring(1) : parts[2];
        print(sender.getName() + " tab: " + String.join(", ", server.tabComplete(sender, commandLine)));
    }
}

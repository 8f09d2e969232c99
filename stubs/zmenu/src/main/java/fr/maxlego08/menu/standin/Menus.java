// Stand-in for zMenu (no registry here serves it): the InventoryManager service over plugins/zMenu/inventories/.
package fr.maxlego08.menu.standin;

import fr.maxlego08.menu.api.Inventory;
import fr.maxlego08.menu.api.InventoryListener;
import fr.maxlego08.menu.api.InventoryManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Menus implements InventoryManager {
    private final Plugin plugin;
    private final List<InventoryListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Map<String, Menu> menus = Map.of();

    Menus(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Reads every *.yml below inventories/; a file's id is its path there without ".yml", e.g. "nrm/browse". */
    @Override
    public void loadInventories() {
        Map<String, Menu> loaded = new LinkedHashMap<>();
        Path root = plugin.getDataFolder().toPath().resolve("inventories");
        try {
            Files.createDirectories(root);
            List<Path> files;
            try (Stream<Path> walk = Files.walk(root)) {
                files = walk.filter(path -> path.toString().endsWith(".yml")).sorted().toList();
            }
            for (Path path : files) {
                String relative = root.relativize(path).toString().replace('\\', '/');
                String id = relative.substring(0, relative.length() - 4);
                YamlConfiguration yaml = new YamlConfiguration();
                try {
                    yaml.load(path.toFile());
                    loaded.put(id, new Menu(id, path.toFile(), yaml));
                } catch (Exception ex) {
                    plugin.getLogger().warning("Could not load inventory " + relative + ": " + ex.getMessage());
                }
            }
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not read " + root + ": " + ex.getMessage());
        }
        menus = loaded;
        plugin.getLogger().info("Loaded " + loaded.size() + " inventories.");
    }

    @Override
    public Collection<Inventory> getInventories() {
        return List.copyOf(menus.values());
    }

    @Override
    public Optional<Inventory> getInventory(String name) {
        return name == null ? Optional.empty() : Optional.ofNullable(menus.get(name.replace('\\', '/')));
    }

    @Override
    public Optional<Inventory> getInventory(Plugin owner, String name) {
        return owner == null ? Optional.empty() : getInventory(owner.getName(), name);
    }

    /** Every inventory here is zMenu's own, so only zMenu's name finds one. */
    @Override
    public Optional<Inventory> getInventory(String pluginName, String name) {
        return plugin.getName().equalsIgnoreCase(pluginName) ? getInventory(name) : Optional.empty();
    }

    @Override
    public void openInventory(Player player, Inventory inventory) {
        // Anything not built by loadInventories is silently left unopened here, while zMenu opens
        // any Inventory it is given.
        if (!(inventory instanceof Menu menu)) return;
        OpenMenu view = new OpenMenu(menu);
        player.openInventory(view.getInventory());
        for (InventoryListener listener : listeners) {
            listener.onInventoryPostOpen(player, view);
        }
    }

    @Override
    public void registerInventoryListener(InventoryListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterInventoryListener(InventoryListener listener) {
        listeners.remove(listener);
    }
}

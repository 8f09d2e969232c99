// Stand-in for zMenu (no registry here serves it): an inventory read from a YAML file under plugins/zMenu/inventories/.
package fr.maxlego08.menu.standin;

import fr.maxlego08.menu.api.Inventory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Menu implements Inventory {
    final String id;
    final String title;
    final int size;
    private final File file;
    private final YamlConfiguration yaml;

    Menu(String id, File file, YamlConfiguration yaml) {
        this.id = id;
        this.file = file;
        this.yaml = yaml;
        this.title = yaml.getString("name", id);
        this.size = yaml.getInt("size", 54);
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public String getFileName() {
        return file.getName();
    }

    /** The fill item, a new stack on every call, or null when the file has none. */
    ItemStack fillItem() {
        return item("fill-item");
    }

    /** The buttons of the "items" section by slot, built anew for every open. */
    Map<Integer, Button> buttons() {
        Map<Integer, Button> buttons = new HashMap<>();
        ConfigurationSection items = yaml.getConfigurationSection("items");
        if (items == null) return buttons;
        for (String key : items.getKeys(false)) {
            String base = "items." + key;
            List<String> commands = new ArrayList<>();
            for (Map<?, ?> action : yaml.getMapList(base + ".actions")) {
                // Only player_command actions are read here, while zMenu also runs other action
                // types, such as console commands and messages.
                if ("player_command".equalsIgnoreCase(String.valueOf(action.get("type")))
                        && action.get("commands") instanceof List<?> list) {
                    list.forEach(command -> commands.add(String.valueOf(command)));
                }
            }
            List<Integer> slots = yaml.contains(base + ".slot")
                    ? List.of(yaml.getInt(base + ".slot", -1))
                    : yaml.getIntegerList(base + ".slots");
            for (int slot : slots) {
                ItemStack item = item(base + ".item");
                if (item != null && slot >= 0 && slot < size) buttons.put(slot, new Button(item, commands));
            }
        }
        return buttons;
    }

    private ItemStack item(String path) {
        String raw = yaml.getString(path + ".material", "");
        Material material = raw == null || raw.isBlank() ? null : Material.matchMaterial(raw.trim().toUpperCase(Locale.ROOT));
        if (material == null) return null;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String name = yaml.getString(path + ".name", null);
            if (name != null) meta.setDisplayName(name);
            List<String> lore = yaml.getStringList(path + ".lore");
            if (!lore.isEmpty()) meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }
}

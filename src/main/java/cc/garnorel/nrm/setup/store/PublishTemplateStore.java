/*
 * Keeps publish templates as entries under the publishTemplates section of a YAML file in the
 * plugin data folder, keyed by template id. Every read and every write loads the whole file from
 * disk again, and every write saves it straight back, so no configuration is held between calls
 * and hand edits to the file show up on the next call. Save failures are logged as warnings rather
 * than thrown.
 */
package cc.garnorel.nrm.setup.store;

import cc.garnorel.nrm.model.PublishTemplate;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Stores "publish listing templates" in plugins/<Plugin>/publish-templates.yml.
 *
 * A publish template is a reusable bundle:
 *  - world
 *  - regionTemplateId
 *  - flagTemplateId
 *  - pricePlanId
 */
public final class PublishTemplateStore {

    private final Plugin plugin;
    private final File file;

    public PublishTemplateStore(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "publish-templates.yml");
        // Creates the data folder and an empty file up front; if creating the file fails, the
        // IOException is ignored.
        if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
        if (!file.exists()) {
            try { file.createNewFile(); } catch (IOException ignored) {}
        }
    }

    public List<String> listIds() {
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection sec = y.getConfigurationSection("publishTemplates");
        if (sec == null) return List.of();
        List<String> ids = new ArrayList<>(sec.getKeys(false));
        // Sorted ignoring case, e.g. keys [beta, Alpha] come back as [Alpha, beta]; a missing
        // section gives an empty immutable list.
        ids.sort(String::compareToIgnoreCase);
        return ids;
    }

    public PublishTemplate get(String id) {
        if (id == null) return null;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        String base = "publishTemplates." + id + ".";
        // An entry counts as present only when it has a regionTemplateId, so an id whose section
        // lacks that key returns null even if its other fields exist.
        if (!y.contains(base + "regionTemplateId")) return null;

        String world = y.getString(base + "world", "world");
        String regionTemplateId = y.getString(base + "regionTemplateId", "");
        String flagTemplateId = y.getString(base + "flagTemplateId", "");
        String pricePlanId = y.getString(base + "pricePlanId", "");
        // Missing fields fall back: world to "world", the three ids to empty strings, and
        // createdAt to the current time, so a template with no stored timestamp reports a new time
        // on each read.
        long created = y.getLong(base + "createdAt", System.currentTimeMillis());

        return new PublishTemplate(id, world, regionTemplateId, flagTemplateId, pricePlanId, Instant.ofEpochMilli(created));
    }

    public void upsert(PublishTemplate t) {
        Objects.requireNonNull(t, "template");
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        String base = "publishTemplates." + t.id() + ".";

        y.set(base + "world", t.worldName());
        y.set(base + "regionTemplateId", t.regionTemplateId());
        y.set(base + "flagTemplateId", t.flagTemplateId());
        y.set(base + "pricePlanId", t.pricePlanId());
        // A null createdAt is stored as now; any other keys already under this entry are left
        // untouched, so upsert both creates and overwrites in place.
        y.set(base + "createdAt", (t.createdAt() == null ? System.currentTimeMillis() : t.createdAt().toEpochMilli()));

        save(y);
    }

    public void delete(String id) {
        if (id == null) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        // Setting the section to null removes the whole entry; deleting an unknown id still
        // rewrites the file.
        y.set("publishTemplates." + id, null);
        save(y);
    }

    private void save(YamlConfiguration y) {
        try {
            y.save(file);
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed saving publish listing templates: " + ex.getMessage());
        }
    }
}

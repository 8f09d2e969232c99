/*
 * Reads the plugin's bundled config.yml as UTF-8 YAML, walks its sections depth first and copies
 * each key the live configuration lacks into it, then saves the live file only when at least one
 * key or section was added. backfill is the single entry point. loadDefaults and mergeMissing
 * share no state beyond the plugin's live FileConfiguration, which is changed in place.
 */
package cc.garnorel.nrm.config;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Adds keys present in the bundled default {@code config.yml} into the server's {@code config.yml}
 * without overwriting existing values.
 */
public final class ConfigBackfillService {
    /**
     * Supplies both the live configuration and the bundled resource, and its saveConfig writes the
     * merged result.
     */
    private final Plugin plugin;

    public ConfigBackfillService(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * @return true if {@code config.yml} was modified and saved
     */
    public boolean backfill() {
        FileConfiguration live = this.plugin.getConfig();
        // A null result, from a missing resource or any read or parse error, ends the call with
        // nothing changed.
        FileConfiguration defaults = this.loadDefaults();
        if (defaults == null) {
            return false;
        }

        // The empty path starts the merge at the root section of the defaults.
        boolean changed = this.mergeMissing(live, defaults, "");
        if (changed) {
            this.plugin.saveConfig();
        }
        return changed;
    }

    private FileConfiguration loadDefaults() {
        // try-with-resources closes the resource stream even when parsing fails.
        try (InputStream in = this.plugin.getResource("config.yml")) {
            if (in == null) {
                return null;
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns true if anything was added at or below path. Leaf defaults are set only where the
     * live file has no value of its own, so existing values stay. The recursion depth follows the
     * nesting of the default file.
     */
    private boolean mergeMissing(FileConfiguration target, FileConfiguration defaults, String path) {
        boolean changed = false;
        ConfigurationSection defSec = defaults.getConfigurationSection(path);
        if (defSec == null) {
            return false;
        }

        for (String key : defSec.getKeys(false)) {
            // Builds a dotted path: key port under section db gives db.port, while at the root the
            // key stands alone.
            String full = path.isEmpty() ? key : path + "." + key;
            Object defVal = defaults.get(full);

            if (defVal instanceof ConfigurationSection) {
                ConfigurationSection liveSec = target.getConfigurationSection(full);
                // An empty section is created first, so a default section with no keys is still
                // added and reported as a change.
                if (liveSec == null) {
                    target.createSection(full);
                    changed = true;
                }
                if (this.mergeMissing(target, defaults, full)) {
                    changed = true;
                }
                continue;
            }

            // With ignoreDefault set to true, contains checks only the live file's own values, so
            // defaults attached to the configuration can't hide a missing key.
            if (!target.contains(full, true)) {
                target.set(full, defVal);
                changed = true;
                continue;
            }

            Object liveVal = target.get(full);
            if (liveVal instanceof Map && defVal instanceof ConfigurationSection) {
                ConfigurationSection liveSec = target.getConfigurationSection(full);
                if (liveSec == null) {
                    target.createSection(full);
                    changed = true;
                }
                if (this.mergeMissing(target, defaults, full)) {
                    changed = true;
                }
            }
        }
        return changed;
    }
}

/*
 * Keeps a small JSON document in the plugin data folder as an in-memory FallbackData value.
 * loadAsync runs on a background task and either writes a defaults file or reads the existing one,
 * setting loaded only on success. saveAsync later writes the current data, but refuses if the last
 * load failed while parsing an existing file. data and readFailed are volatile because the load
 * task sets them on another thread while callers read them.
 */
package cc.garnorel.nrm.store.json;

import cc.garnorel.nrm.store.repo.Json;
import cc.garnorel.nrm.util.SchedulerCompat;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public final class JsonFallbackStore {

    private final Plugin plugin;
    private final File file;
    private volatile FallbackData data = new FallbackData();
    private final AtomicBoolean loaded = new AtomicBoolean(false);
    /**
     * True while the existing file could not be read, so saves do not replace it with defaults.
     */
    private volatile boolean readFailed;

    public JsonFallbackStore(Plugin plugin, String fileName) {
        this.plugin = plugin;
        // A null or blank name becomes fallback.json, and any other name is trimmed, so " a.json "
        // becomes a.json.
        String norm = (fileName == null || fileName.isBlank()) ? "fallback.json" : fileName.trim();
        this.file = new File(plugin.getDataFolder(), norm);
    }

    public String fileName() {
        return file.getName();
    }

    public boolean isLoaded() {
        return loaded.get();
    }

    /**
     * Until a load finishes, this returns the default instance created with the store.
     */
    public FallbackData data() {
        return data;
    }

    /**
     * Загрузка выполняется асинхронно через SchedulerCompat.
     * Если файла нет — создаётся файл с данными по умолчанию.
     */
    public void loadAsync() {
        SchedulerCompat.runAsync(plugin, () -> {
            // Marks whether a failure came from parsing an existing file. A failure while creating
            // the defaults file leaves readFailed false, so later saves still try to write.
            boolean reading = false;
            try {
                if (!file.getParentFile().exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.getParentFile().mkdirs();
                }
                if (!file.exists()) {
                    data = new FallbackData();
                    Json.MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, data);
                } else {
                    reading = true;
                    data = Json.MAPPER.readValue(file, FallbackData.class);
                }
                readFailed = false;
                loaded.set(true);
            } catch (Exception e) {
                readFailed = reading;
                plugin.getLogger().log(Level.WARNING, "Could not load " + file.getName(), e);
                loaded.set(false);
            }
        });
    }

    /**
     * At stop the plugin is already disabled and the scheduler refuses its tasks, so the save
     * then runs on the calling thread.
     */
    public void saveAsync() {
        if (readFailed) {
            plugin.getLogger().warning("Not saving " + file.getName() + " because it could not be read.");
            return;
        }
        Runnable write = () -> {
            try {
                if (!file.getParentFile().exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.getParentFile().mkdirs();
                }
                // Writes whatever data holds when the task runs, not what it held when saveAsync
                // was called. Write errors are dropped silently.
                Json.MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, data);
            } catch (Exception ignored) {
            }
        };
        if (plugin.isEnabled()) {
            SchedulerCompat.runAsync(plugin, write);
        } else {
            write.run();
        }
    }

    public static final class FallbackData {
        public String note = "JSON fallback mode (minimal boot).";
        public long lastUpdated = System.currentTimeMillis();
    }
}

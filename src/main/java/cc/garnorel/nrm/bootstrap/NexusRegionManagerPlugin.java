/*
 * Bukkit entry point that writes the default config, runs a config backfill on it, then builds and
 * enables the runtime, and disables that runtime on shutdown.
 */
package cc.garnorel.nrm.bootstrap;

import cc.garnorel.nrm.config.ConfigBackfillService;
import cc.garnorel.nrm.runtime.NRMRuntime;

import org.bukkit.plugin.java.JavaPlugin;

public final class NexusRegionManagerPlugin extends JavaPlugin {
    private NRMRuntime runtime;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        new ConfigBackfillService(this).backfill();
        runtime = new NRMRuntime(this);
        runtime.enable();
    }

    @Override
    public void onDisable() {
        // runtime is still null if onEnable threw before assigning it, so there is nothing to
        // disable then.
        if (runtime != null) {
            runtime.disable();
        }
    }

    public NRMRuntime runtime() {
        return runtime;
    }
}

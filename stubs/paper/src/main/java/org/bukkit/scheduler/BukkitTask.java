// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.scheduler;


public interface BukkitTask {
    int getTaskId();

    boolean isCancelled();

    void cancel();
}

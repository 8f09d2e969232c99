// Stand-in for the Paper API (no registry here serves it).
package io.papermc.paper.threadedregions.scheduler;


public interface ScheduledTask {

    CancelledState cancel();

    boolean isCancelled();

    enum CancelledState {
        CANCELLED_BY_CALLER,
        CANCELLED_ALREADY,
        NEXT_RUNS_CANCELLED,
        NEXT_RUNS_CANCELLED_ALREADY,
        RUNNING,
        ALREADY_EXECUTED
    }
}

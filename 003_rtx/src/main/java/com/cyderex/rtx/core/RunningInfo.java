/*
 * Holds a lifecycle status, one of four strings, together with the time the status last became
 * STARTED.
 */
package com.cyderex.rtx.core;

public final class RunningInfo {
    private static final String STARTING = "STARTING";
    private static final String STARTED = "STARTED";
    private static final String STOPPING = "STOPPING";
    private static final String STOPPED = "STOPPED";

    /**
     * Starts as STOPPED; the setters do not check order, so any transition can be made.
     */
    private String status = STOPPED;
    
    /**
     * Stays 0 until started() is called, and each later call to started() overwrites it.
     */
    private long startTime;
    
    public boolean isStopped() {
        return STOPPED.equals(status);
    }

    public boolean isStarted() {
        return STARTED.equals(status);
    }

    public boolean isStarting() {
        return STARTING.equals(status);
    }

    public boolean isStopping() {
        return STOPPING.equals(status);
    }

    public void aboutToStart() {
        status = STARTING;
    }
    
    public void started() {
        startTime = System.currentTimeMillis();
        status = STARTED;
    }

    public void aboutToStop() {
        status = STOPPING;
    }

    public void stopped() {
        status = STOPPED;
    }
    
    public long getStartTimeMillis() {
        return startTime;
    }
    
    /**
     * Returns the status name, for example "STARTED".
     */
    public String toString() {
        return status;
    }
}

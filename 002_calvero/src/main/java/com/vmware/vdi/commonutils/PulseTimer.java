/*
 * A daemon thread calls LifeCycle.servicePulse, sleeps for the period and repeats until it is
 * interrupted. Start and Stop swap the thread field under the object's lock, so either may be
 * called from any thread.
 */
package com.vmware.vdi.commonutils;

import net.calvero.workspace.windowsagent.orchestrator.LifeCycle;

/**
 * While started, tells the host every period that the named service is alive.
 */
public class PulseTimer implements Runnable {
    private final String serviceName;
    private final long periodMillis;
    private Thread thread;

    public PulseTimer(String serviceName, long periodMillis) {
        this.serviceName = serviceName;
        this.periodMillis = periodMillis;
    }

    public synchronized void Start() {
        // A second Start while running does nothing; after Stop, Start makes a new thread.
        if (thread == null) {
            thread = new Thread(this, serviceName + "_pulse");
            // As a daemon, the thread does not keep the JVM alive at exit.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Ends the pulses; with wait, returns only once the timer's thread has ended.
     */
    public void Stop(boolean wait) {
        Thread stopped;
        synchronized (this) {
            // The field is cleared under the lock, but the join runs outside it, so Start is not
            // blocked meanwhile.
            stopped = thread;
            thread = null;
        }
        if (stopped != null) {
            stopped.interrupt();
            if (wait) {
                try {
                    stopped.join();
                } catch (InterruptedException e) {
                    // Restores the caller's interrupt flag that join consumed.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                LifeCycle.servicePulse(serviceName);
                // The first pulse goes out at once; each later one follows a sleep of periodMillis
                // plus the time the call takes.
                Thread.sleep(periodMillis);
            }
        } catch (InterruptedException e) {
            // Stopped.
        }
    }
}

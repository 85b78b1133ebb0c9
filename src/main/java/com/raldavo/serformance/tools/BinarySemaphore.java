package com.raldavo.serformance.tools;

/**
 * A semaphore with a single permit: release() sets it (repeated releases don't add up) and
 * acquire() waits for it and takes it. It waits on its own monitor, so a caller may hold that
 * monitor (synchronized on this object) while it waits.
 */
public class BinarySemaphore {
    private boolean released;

    public synchronized void acquire() throws InterruptedException {
        while (!released)
            wait();
        released = false;
    }

    public synchronized void release() {
        released = true;
        notifyAll();
    }
}

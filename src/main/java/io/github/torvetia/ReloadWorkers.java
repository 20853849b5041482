/*
 * Creates named threads and records them in a weakly held set. awaitStopped can then block until
 * every recorded thread that is still alive has ended. The threads are returned unstarted.
 */
package io.github.torvetia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadFactory;

final class ReloadWorkers {
    /**
     * The weak keys drop a thread once nothing else references it. Every access is guarded by the
     * class lock.
     */
    private static final Set<Thread> threads = Collections.newSetFromMap(new WeakHashMap<>());

    private ReloadWorkers() {
    }

    /**
     * Shares the class lock with the snapshot in awaitStopped, so a thread added during a wait
     * shows up in the next snapshot.
     */
    static synchronized Thread thread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        threads.add(thread);
        return thread;
    }

    /**
     * Every thread made by this factory gets the same name.
     */
    static ThreadFactory named(String name) {
        return runnable -> thread(runnable, name);
    }

    static void awaitStopped() {
        boolean interrupted = false;
        try {
            // Takes a fresh snapshot after each round of joins, so threads created while waiting
            // are also joined. An interrupt during join is remembered, and the loop keeps waiting.
            // The interrupt flag is restored only at the end.
            while (true) {
                ArrayList<Thread> alive;
                synchronized (ReloadWorkers.class) {
                    alive = new ArrayList<>(threads);
                    alive.removeIf(thread -> !thread.isAlive());
                }
                if (alive.isEmpty()) break;
                for (Thread thread : alive) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }
}

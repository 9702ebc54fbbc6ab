// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
    /**
     * Capped at four threads here; Minecraft's worker pool is a ForkJoinPool of processors minus
     * one threads, between one and a cap of 255 by default.
     */
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 4)), threads("Worker-Main-"));
    private static final ExecutorService IO = Executors.newCachedThreadPool(threads("IO-Worker-"));

    private Util() {
    }

    /** Milliseconds from a monotonic clock. */
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }

    public static ExecutorService m_183992_() {
        return BACKGROUND;
    }

    public static ExecutorService m_183991_() {
        return IO;
    }

    public static OS m_137581_() {
        return OS.CURRENT;
    }

    private static ThreadFactory threads(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return task -> {
            Thread thread = new Thread(task, prefix + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /** The desktop the game runs on. The stand-in opens nothing; it reports what it was asked to open. */
    public enum OS {
        CURRENT;

        public void m_137644_(File file) {
            System.out.println("[host] open " + file.getAbsolutePath());
        }
    }
}

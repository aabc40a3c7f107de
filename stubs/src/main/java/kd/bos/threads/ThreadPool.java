package kd.bos.threads;

import java.util.concurrent.ExecutorService;

/**
 * Stand-in for the platform's thread pool.
 */
public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}

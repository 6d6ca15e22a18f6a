/*
 * Builds one fixed-size thread pool, wraps it with the SAL thread-local delegate factory, and
 * hands out that single executor until shutdown is called. The asynchronous analytic listener
 * submits its event work to this executor.
 */
package com.zaldaria.analytic.concurrent;

import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorServiceManager {
    private static final int DEFAULT_POOL_SIZE = 5;
    private static ExecutorServiceManager INSTANCE;

    private ExecutorService executorService;

    public ExecutorServiceManager(ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory) {
        this(threadLocalDelegateExecutorFactory, 0);
    }

    public ExecutorServiceManager(ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory, int newPoolSize) {
        int poolSize = DEFAULT_POOL_SIZE;
        // A size of zero or below falls back to DEFAULT_POOL_SIZE. For example, the one-argument
        // constructor passes 0 and gets 5 threads.
        if(newPoolSize > 0) {
            poolSize = newPoolSize;
        }

        executorService = threadLocalDelegateExecutorFactory.createExecutorService(Executors.newFixedThreadPool(poolSize));
    }


    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * The executor stops taking new tasks, but tasks already submitted still run.
     */
    public void shutdown() {
        executorService.shutdown();
    }


}

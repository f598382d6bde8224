/*
 * Provides one lazily created thread pool shared for background work; run hands a task to it and
 * ignores null.
 */
package com.ralvevo.verticaltextview;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ThreadExecutor {

    private static final int CORE_POOL_SIZE = 3;
    private static final int MAX_POOL_SIZE = 4;
    // 2分(120秒)
    private static final int KEEP_ALIVE_TIME = 2 * 60;
    private static final TimeUnit TIME_UNIT = TimeUnit.SECONDS;

    private ThreadPoolExecutor threadPoolExecutor;

    private static ThreadExecutor sThreadExecutor;
    static ThreadExecutor getExecutor() {
        if(sThreadExecutor == null)  {
            sThreadExecutor = new ThreadExecutor();
        }
        return sThreadExecutor;
    }

    private ThreadExecutor() {
        // An unbounded LinkedBlockingQueue makes the pool queue extra tasks instead of growing
        // past its three core threads, so the maximum of four and the keep-alive time never take
        // effect.
        threadPoolExecutor = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                MAX_POOL_SIZE,
                KEEP_ALIVE_TIME,
                TIME_UNIT,
                new LinkedBlockingQueue<>()
        );
    }

    /**
     * スレットにタスクを投入する
     * @param command runnable
     */
    void run(Runnable command) {
        if (command == null) { return; }
        // submit wraps the task in a Future that is discarded here, so an exception thrown by the
        // task stays in that Future and is not reported.
        threadPoolExecutor.submit(command);
    }

}

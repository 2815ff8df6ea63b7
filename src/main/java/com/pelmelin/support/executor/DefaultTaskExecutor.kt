/*
 * Runs submitted tasks on a thread pool whose size is based on the device's processor count.
 */
package com.pelmelin.support.executor

import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class DefaultTaskExecutor:TaskRunner {
    private var threadPool: Executor
    init {
        val processors:Int = Runtime.getRuntime().availableProcessors()
        // Core size is the processor count and the queue is unbounded, so once the core threads
        // are busy, further tasks wait in the queue. For example, on 4 cores, 4 tasks run while a
        // fifth waits.
        threadPool = ThreadPoolExecutor(processors, processors*2, 1,
                TimeUnit.SECONDS, LinkedBlockingQueue())
    }
    override fun execute(runnable: Runnable) {
        threadPool.execute(runnable)
    }
}

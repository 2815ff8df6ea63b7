package com.pelmelin.support.executor

/**
 * Hands out the one shared task runner.
 */
object ExecutorProvider {
    private val runner: TaskRunner = DefaultTaskExecutor()

    @JvmStatic
    fun getRunner(): TaskRunner = runner
}

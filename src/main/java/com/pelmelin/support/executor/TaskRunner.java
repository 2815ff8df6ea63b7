package com.pelmelin.support.executor;

/**
 * Runs tasks off the main thread.
 */
public interface TaskRunner {

    void execute(Runnable runnable);

}

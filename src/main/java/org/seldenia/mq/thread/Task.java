package org.seldenia.mq.thread;

/**
 * Work run by a TaskRunner.
 */
public interface Task {

    /**
     * @return true when more work is pending and iterate should run again
     */
    boolean iterate();
}

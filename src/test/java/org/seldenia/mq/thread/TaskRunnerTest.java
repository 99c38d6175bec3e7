/*
 * Checks that a throwing task runs once per wakeup without blocking later wakeups, and that a task
 * returning true runs again until it returns false.
 */
package org.seldenia.mq.thread;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TaskRunnerTest {

    @Test
    public void taskRunsAgainOnlyWhenItReportsMoreWork() throws Exception {
        final AtomicInteger throwing = new AtomicInteger();
        // Starting at 3, the decrements return 2, 1 and 0, so the task reports more work twice and
        // stops after the third call.
        final AtomicInteger pending = new AtomicInteger(3);
        final AtomicInteger calls = new AtomicInteger();
        TaskRunnerFactory factory = new TaskRunnerFactory("cmq.test.runner", Thread.NORM_PRIORITY, true, 1, false);
        TaskRunner failing = factory.createTaskRunner(() -> {
            throwing.incrementAndGet();
            throw new IllegalStateException("store down");
        });
        TaskRunner counting = factory.createTaskRunner(() -> {
            calls.incrementAndGet();
            return pending.decrementAndGet() > 0;
        });
        failing.wakeup();
        counting.wakeup();
        // 300 ms gives both runners time to finish; exact counts afterwards show no extra runs
        // were made.
        Thread.sleep(300);
        assertEquals(1, throwing.get());
        // one iteration per run: "more work" resubmits until the task reports none
        assertEquals(3, calls.get());
        // A second wakeup of the throwing task must run it again, proving the earlier exception
        // left the runner usable.
        failing.wakeup();
        Thread.sleep(300);
        assertEquals(2, throwing.get());
        factory.shutdown();
    }
}

/*
 * Base for message stores that supplies default lifecycle, add and emptiness behaviour on top of
 * the abstract two-argument addMessage and getMessageCount. The asynchronous adds write
 * synchronously through addMessage and then hand back one shared future that has already
 * completed, so a caller's get() returns null at once. Concrete stores implement the storage
 * methods and may set destinationName.
 */
package org.seldenia.mq.store;

import java.io.IOException;
import java.sql.Connection;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.seldenia.mq.protocol.Message;

public abstract class AbstractMessageStore implements MessageStore{
    protected String destinationName;
    /**
     * Run once in the static block, so isDone() is true and get() returns null without blocking;
     * every asynchronous add returns this same instance.
     */
    public static final FutureTask<Object> FUTURE;
    static{
        FUTURE = new FutureTask<Object>(new EmptyCallableImplementaion());
        FUTURE.run();
    }
    static class EmptyCallableImplementaion implements Callable<Object>{
        @Override
        public Object call() throws Exception {
            return null;
        }
    }

    @Override
    public void start() throws Exception {

    }

    @Override
    public void stop() throws Exception {

    }

    /**
     * The optimisation hint is dropped: the call goes to the two-argument addMessage.
     */
    @Override
    public void addMessage(Connection connection, Message message, boolean canOptimizeHint) throws IOException {
        this.addMessage(connection,message);
    }

    /**
     * The write happens before this returns, so any IOException reaches the caller directly rather
     * than through the future.
     */
    @Override
    public Future<Object> asyncAddQueueMessage(Connection connection, Message message) throws IOException {
        this.addMessage(connection,message);
        return FUTURE;
    }

    @Override
    public Future<Object> asyncAddMessage(Connection connection, Message message, boolean canOptimizeHint) throws IOException {
        this.addMessage(connection,message,canOptimizeHint);
        return FUTURE;
    }

    /**
     * Example: a store whose getMessageCount() returns 0 is empty, and any positive count is not.
     */
    @Override
    public boolean isEmpty() throws Exception {
        return this.getMessageCount() == 0;
    }

    public String getDestination() {
        return destinationName;
    }
}

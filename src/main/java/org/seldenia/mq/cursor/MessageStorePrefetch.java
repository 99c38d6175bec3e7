/*
 * Pages messages for one destination from its MessageStore into an in-memory ordered batch that
 * consumers walk with hasNext, next and remove. When the batch runs dry, fillBatch asks the store
 * for up to maxBatchSize messages and passes this cursor as the recovery listener, so each message
 * comes back through recoverMessage. recoverMessage filters duplicates through the audit, charges
 * memory usage and appends the message. While the store is empty, addMessageLast can cache new
 * messages straight into the batch, and the cache turns off when memory runs out. A size counter
 * tracks pending messages and is recounted from the store on reset.
 */
package org.seldenia.mq.cursor;

import java.io.IOException;
import java.util.Iterator;

import org.seldenia.mq.Service;
import org.seldenia.mq.protocol.Message;
import org.seldenia.mq.region.Destination;
import org.seldenia.mq.region.RabbitDestination;
import org.seldenia.mq.store.MessageRecoveryListener;
import org.seldenia.mq.store.MessageStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageStorePrefetch extends AbstractPendingMessageCursor implements Service,
        MessageRecoveryListener {

    private static final Logger LOG = LoggerFactory.getLogger(MessageStorePrefetch.class);

    /**
     * Volatile because isCacheEnabled reads it without taking the lock.
     */
    private volatile boolean cacheEnabled = true;

    private Destination regionDestination;
    private MessageStore store;
    private PendingList batchList;
    /**
     * Running count of pending messages, raised by addMessageLast and lowered by the remove and
     * decrement calls; a negative value makes size() recount from the store.
     */
    private int size;
    private boolean storeHasMessages;
    private boolean prioritizedMessages;
    /**
     * Set by clear and resetStoreSize; the next fillBatch then recounts the store, shrinks
     * maxBatchSize and resets store batching.
     */
    private boolean shouldResetBatch = false;
    /**
     * Walks batchList; null means hasNext will make a new one from the head.
     */
    private Iterator<Message> iterator;
    /**
     * Id of the last message addMessageLast cached, kept until the cache turns off.
     */
    private String lastCachedMessageId;

    /**
     * Whether memory had room at the last doFillBatch; fillBatch uses it to keep storeHasMessages
     * true when nothing could be loaded for lack of space.
     */
    protected boolean hadSpace;

    public MessageStorePrefetch(Destination destination) {
        this.regionDestination = destination;
        this.store = destination.getMessageStore();
        this.memoryUsage = destination.getMemoryUsage();

        // prioritizedMessages is still false here, so batchList is always an OrderedPendingList
        // whatever setPrioritizedMessages sets later.
        if (!prioritizedMessages) {
            this.batchList = new OrderedPendingList();
        }

    }

    @Override
    public synchronized void start() throws Exception {
        if (!isStarted()) {
            super.start();
            // resetSize reads the store count only when isStarted() is true, so it runs after
            // super.start(); the cache starts on only for an empty store with useCache set.
            resetBatch();
            resetSize();
            setCacheEnabled(!storeHasMessages && useCache);
        }
    }

    @Override
    public synchronized void stop() throws Exception {
        super.stop();
        resetBatch();
        // Gives back the batch's memory charge and marks the batch for reset on the next fill.
        clear();
    }

    @Override
    public synchronized void reset() throws IOException {
        // Loads a batch only when none is held, then rebuilds any existing iterator so it starts
        // at the head.
        if (batchList.isEmpty()) {
            fillBatch();
        }
        freshIterator(true);
        size(); // make sure size is set
    }

    @Override
    public synchronized void fillBatch() {

        LOG.debug("{} - now preparing to fill batch", new Object[] { this });
        // Pending reset from clear or resetStoreSize: the batch size becomes the smaller of the
        // page size and the store count, e.g. page size 200 with 50 stored gives 50.
        if (shouldResetBatch) {
            try {
                resetSize();
            } catch (IOException e) {
                LOG.error(this + ", Fail to reset batch", e);
                throw new RuntimeException(e);
            }
            setMaxBatchSize(Math.min(regionDestination.getMaxPageSize(), size));
            resetBatch();
            shouldResetBatch = false;
            LOG.info("After batch reset, {}", new Object[] { this });
        }
        // fill batch?
        if (batchList.isEmpty() && storeHasMessages && size > 0) {
            try {
                doFillBatch();
            } catch (Exception e) {
                LOG.error(this + " - Failed to fill batch", e);
                throw new RuntimeException(e);
            }
            // With no memory room nothing was asked of the store, so storeHasMessages stays true
            // for a later try; otherwise it stays true only if the store returned something.
            storeHasMessages = !batchList.isEmpty() || !hadSpace;
        }
    }

    protected void doFillBatch() throws Exception {
        LOG.info("{}, now do fill Batch", new Object[] { this });
        hadSpace = hasSpace();
        if (hadSpace) {
            // This cursor is the listener, so each recovered message arrives through
            // recoverMessage and lands in batchList.
            this.store.recoverNextMessages(getMaxBatchSize(), this);
        }
    }

    public synchronized void clear() throws IOException {
        Iterator<Message> it = this.batchList.iterator();
        while (it.hasNext()) {
            Message message = it.next();
            // Returns the memory that recoverMessage charged for each message.
            this.memoryUsage.decreaseUsage(message.getSerializedSize());
            it.remove();
        }
        batchList.clear();
        freshIterator(true);
        resetSize();
        // Cache off and a batch reset pending, so the next fill reads again from the store.
        setCacheEnabled(false);
        shouldResetBatch = true;
    }

    public synchronized void resetBatch() {
        this.store.resetBatching();
    }

    public synchronized void resetSize() throws IOException {
        // Before start the old count is kept; only storeHasMessages is refreshed.
        if (isStarted()) {
            size = getStoreSize();
        }
        storeHasMessages = size > 0;
    }

    public synchronized int size() throws IOException {
        // a negative size is recounted from the store
        if (0 > size) {
            size = getStoreSize();
        }
        return size;
    }

    public synchronized void resetStoreSize() {
        LOG.info("Set batchResetNeeded to true, {}", new Object[] { this });
        shouldResetBatch = true;
    }

    public int getStoreSize() throws IOException {
        return this.store.getMessageCount();

    }

    @Override
    public synchronized void addMessageLast(Message message) {
        if (null != message) {
            boolean disableCache = false;
            if (hasSpace()) {
                // With nothing in the store the cached batch holds every pending message, so
                // caching can start.
                if (!isCacheEnabled() && 0 == size && useCache) {
                    LOG.info("{} - enabling cache for empty store, {}", this, message.getMessageId());
                    setCacheEnabled(true);

                }
                if (isCacheEnabled()) {
                    // A duplicate is not cached and its id is not recorded.
                    if (recoverMessage(message)) {
                        lastCachedMessageId = message.getMessageId();
                    }
                } else {
                    disableCache = true;
                }
            } else {
                LOG.warn("No space for messages, {}", new Object[] { getMemoryUsage() });
                disableCache = true;
            }
            // When caching stops after some messages were cached, the current message goes to
            // setBatch, which also clears any pending batch reset, and the remembered id is
            // dropped.
            if (disableCache && isCacheEnabled()) {
                setCacheEnabled(false);
                if (null != lastCachedMessageId) {
                    LOG.info(this + " - disabling cache, lastCachedId: " + lastCachedMessageId + " current node Id: "
                            + message.getMessageId() + " batchList size: " + batchList.size());
                    setBatch(message);
                    lastCachedMessageId = null;

                }
            }

        }

        // Runs for every call, null message included, so size rises by one each time.
        storeHasMessages = true;
        size++;
    }

    public void setBatch(String messageId) throws Exception {
        this.store.setBatch(messageId);
        // Cancels any pending batch reset, so the next fillBatch does not call resetBatching on
        // the store after this.
        shouldResetBatch = false;
    }

    public void setBatch(Message node) {
        this.store.setBatch(node);
        shouldResetBatch = false;
    }

    @Override
    public synchronized boolean recoverMessage(Message message) {
        // recordUniqueId is false for a message the audit has already seen, which skips it.
        if (recordUniqueId(message)) {
            // The cast throws ClassCastException unless the destination is a RabbitDestination.
            message.setReplyExchange(((RabbitDestination) regionDestination).getProcessExchange());
            message.setReplyQueue(((RabbitDestination) regionDestination).getProcessRoutingKey());
            int serializedSize = message.getSerializedSize();
            memoryUsage.increaseUsage(serializedSize);
            batchList.addMessageLast(message);
            // Rebuilds any open iterator, since a LinkedList iterator fails with
            // ConcurrentModificationException once the list is changed outside it.
            freshIterator(true);
            storeHasMessages = true;
            return true;
        } else {
            LOG.info("{} got duplicate: " + message.getMessageId(), new Object[] { this });
            return false;
        }

    }

    @Override
    public synchronized boolean recoverMessageReference(String messageId, String producerId, long messageSequence,
            String container) throws Exception {
        return false;
    }

    public boolean isDuplicate(Message message) {
        return audit.isDuplicate(message);
    }

    public synchronized boolean recordUniqueId(Message message) {
        // Inverts the audit result: true means commitIfNecessary returned false, and
        // recoverMessage treats the message as new.
        return !audit.commitIfNecessary(message);
    }

    public void rollback(Message message) {
        audit.rollback(message);
    }

    @Override
    public synchronized boolean isEmpty() {
        // Uses the size counter, not batchList, so messages still in the store count.
        return size == 0;
    }

    @Override
    public boolean isEmtpy(String container) {
        return false;
    }

    @Override
    public synchronized void addMessageFirst(Message node) {
        throw new UnsupportedOperationException("Do not suppport preppend operation in version 0.0.1");
    }

    @Override
    public void remove(Message node) {

    }

    @Override
    public synchronized void remove() {
        // Removes the element the iterator last returned, so next() must have been called since
        // the last remove; with no iterator only the count drops.
        size--;
        if (null != iterator) {
            iterator.remove();
        }
    }

    @Override
    public synchronized void decrementSize() {
        size--;
    }

    @Override
    public synchronized void decrementSize(int count) {
        size -= count;
    }

    @Override
    public synchronized boolean hasNext() {
        if (batchList.isEmpty()) {
            // Loads a new batch from the store when the current one is drained.
            fillBatch();
        }
        ensureIteratorAvailable();
        return iterator.hasNext();
    }

    @Override
    public synchronized Message next() {
        // Needs an iterator from hasNext or reset; returns null instead of throwing when nothing
        // is left.
        if (!batchList.isEmpty() && iterator.hasNext()) {
            return iterator.next();
        } else {
            return null;
        }
    }

    @Override
    public synchronized void release() {
        // Drops the iterator, so the next hasNext starts again at the head of batchList.
        freshIterator(false);
    }

    private synchronized void freshIterator(boolean fresh) {
        boolean exist = null != iterator;
        iterator = null;
        // Only an existing iterator is rebuilt at once; otherwise it stays null until
        // ensureIteratorAvailable makes one.
        if (fresh && exist) {
            iterator = batchList.iterator();
        }

    }

    private synchronized void ensureIteratorAvailable() {
        if (null == iterator) {
            iterator = batchList.iterator();
        }
    }

    @Override
    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    @Override
    public synchronized void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    @Override
    public String toString() {
        StringBuffer rc = new StringBuffer();
        rc.append(super.toString());
        rc.append("{");
        rc.append("destination: ");
        rc.append(regionDestination.getDestinationName());
        rc.append(", storeHasMessages: ");
        rc.append(storeHasMessages);
        rc.append(", batchResetNeeded: ");
        rc.append(shouldResetBatch);
        rc.append(", size: ");
        rc.append(size);
        rc.append(", cacheEnabled: ");
        rc.append(isCacheEnabled());
        rc.append(", maxBatchSize: ");
        rc.append(maxBatchCacheSize);
        rc.append("}");
        return rc.toString();
    }

    public MessageStore getStore() {
        return store;
    }

    public void setStore(MessageStore store) {
        this.store = store;
    }

    public boolean isStoreHasMessages() {
        return storeHasMessages;
    }

    public boolean isPrioritizedMessages() {
        return prioritizedMessages;
    }

    public void setPrioritizedMessages(boolean prioritizedMessages) {
        this.prioritizedMessages = prioritizedMessages;
    }
}

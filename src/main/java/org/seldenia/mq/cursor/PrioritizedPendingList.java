/*
 * Implements PendingList with fixed answers and no storage: adds, removes and clear do nothing,
 * size is zero, isEmpty and contains return false, and iterator and values return null.
 * MessageStorePrefetch's constructor always chooses OrderedPendingList instead.
 */
package org.seldenia.mq.cursor;

import java.util.Collection;
import java.util.Iterator;

import org.seldenia.mq.protocol.Message;

public class PrioritizedPendingList implements PendingList {

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void clear() {

    }

    @Override
    public void addMessageFirst(Message message) {

    }

    @Override
    public void addMessageLast(Message message) {

    }

    @Override
    public void remove(Message message) {

    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public Iterator<Message> iterator() {
        return null;
    }

    @Override
    public boolean contains(Message message) {
        return false;
    }

    @Override
    public Collection<Message> values() {
        return null;
    }

    @Override
    public void addAll(PendingList pendingList) {

    }

}

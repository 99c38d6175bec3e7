/*
 * Keeps pending messages in a LinkedList in arrival order, and each method hands its work to that
 * list. MessageStorePrefetch appends recovered messages with addMessageLast and walks them with
 * iterator().
 */
package org.seldenia.mq.cursor;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.seldenia.mq.protocol.Message;

public class OrderedPendingList implements PendingList {

    private LinkedList<Message> cache = new LinkedList<Message>();

    @Override
    public boolean isEmpty() {
        return cache.isEmpty();
    }

    @Override
    public void clear() {
        cache.clear();
    }

    @Override
    public void addMessageFirst(Message message) {
        cache.addFirst(message);
    }

    @Override
    public void addMessageLast(Message message) {
        cache.addLast(message);
    }

    @Override
    public void remove(Message message) {
        // Removes the first element equal to the given message, if any.
        cache.remove(message);
    }

    @Override
    public int size() {
        return cache.size();
    }

    @Override
    public Iterator<Message> iterator() {
        return cache.iterator();
    }

    @Override
    public boolean contains(Message message) {
        return cache.contains(message);
    }

    @Override
    public Collection<Message> values() {
        // Returns the backing list itself, so changes made through it change this pending list.
        return cache;
    }

    @Override
    public void addAll(PendingList pendingList) {
        // Appends each message of the other list in its iteration order.
        for (Message message : pendingList) {
            addMessageLast(message);
        }
    }

}

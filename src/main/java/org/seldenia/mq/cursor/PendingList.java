/*
 * Contract for the in-memory batch a cursor holds: adds at either end, removal, membership, size
 * and iteration; being Iterable lets for-each loops walk it, as OrderedPendingList.addAll does.
 */
package org.seldenia.mq.cursor;

import java.util.Collection;
import java.util.Iterator;

import org.seldenia.mq.protocol.Message;

public interface PendingList extends Iterable<Message> {

    public boolean isEmpty();

    public void clear();

    public void addMessageFirst(Message message);

    public void addMessageLast(Message message);

    public void remove(Message message);

    public int size();

    public Iterator<Message> iterator();

    public boolean contains(Message message);

    public Collection<Message> values();

    public void addAll(PendingList pendingList);

}

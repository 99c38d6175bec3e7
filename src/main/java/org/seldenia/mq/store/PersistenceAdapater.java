/*
 * Contract for a persistence backend with service lifecycle: leader election, creating and
 * removing per-destination message stores, transactions bound to a ConnectionContext, and sequence
 * ids, usage, size and destination queries.
 */
package org.seldenia.mq.store;

import java.io.IOException;
import java.util.Set;

import org.seldenia.mq.Service;
import org.seldenia.mq.store.jdbc.ConnectionContext;
import org.seldenia.mq.store.jdbc.TransactionContext;
import org.seldenia.mq.usage.Usage;

public interface PersistenceAdapater extends Service{
    void electLeader() throws IOException;

    MessageStore createMessageStore(String destinationName) throws IOException;

    void removeMessageStore(String dest) throws IOException;

    /**
     * For a given ConnectionContext, begin must come before commit or rollback; ConnectionContext
     * itself rejects a commit or rollback that has no begin.
     */
    void beginTransaction(ConnectionContext context) throws IOException;
    void commitTransaction(ConnectionContext context) throws IOException;
    void rollbackTransaction(ConnectionContext context) throws IOException;
    ConnectionContext getConnectionContext(TransactionContext transactionContext) throws IOException;

    public long getMessageProducerSequenceId() throws IOException;
    public long getNextLocalSequenceId();

    void setUsage(Usage usage);

    int size() throws IOException;

    Set<String> getDestinations() throws IOException;
}

package org.seldenia.mq.store.jdbc;

/**
 * Holds one untyped value; callers must cast what getLongTermStorage returns to the type they
 * stored.
 */
public class TransactionContext {

    private Object longTermStorage;

    /**
     * @return the longTermStorage
     */
    public Object getLongTermStorage() {
        return this.longTermStorage;
    }

    /**
     * @param longTermStorage
     *        the longTermStorage to set
     */
    public void setLongTermStorage(Object longTermStorage) {
        this.longTermStorage = longTermStorage;
    }

}

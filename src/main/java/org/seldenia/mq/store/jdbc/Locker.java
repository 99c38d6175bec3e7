package org.seldenia.mq.store.jdbc;

import java.io.IOException;

import org.seldenia.mq.Service;
import org.seldenia.mq.store.PersistenceAdapater;

/**
 * 用户自定义并发锁
 * 
 */
public interface Locker extends Service {

    /**
     * 持久化适配器
     */
    @Deprecated
    public void setPersistenceAdapter(JDBCPersistenceAdapter jdbcPersistenceAdapter) throws IOException;

    /**
     * 锁维护
     */
    public boolean keepAlive();

    /**
     * 被锁等待间隔时间
     */
    public void setLockAcquireSleepInterval(long lockAcquireSleepInterval);
    
    /**
     * 配置锁所需要的信息
     */
    public void configure(PersistenceAdapater pa) throws IOException;
}

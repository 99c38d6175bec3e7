/*
 * Stores messages through JDBC and elects a single active instance through a database lock.
 * start() can create the schema first. It then seeds the producer sequence counter from the
 * database and, when auditing is on, fills the message audit from a scan of stored producer
 * sequences. electLeader() starts a daemon thread that blocks until the locker grants the lock,
 * schedules periodic keep-alive, promotes the service to master, then waits on lockMutex. The
 * keep-alive task demotes the service on lock loss and notifies that mutex so the thread competes
 * again. The CmqService must be set before start(), because the sequence lookup reads its client
 * id.
 */
package org.seldenia.mq.store.jdbc;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import org.seldenia.mq.CmqService;
import org.seldenia.mq.CmqServiceAware;
import org.seldenia.mq.audit.MessageAuditWithNoSync;
import org.seldenia.mq.factory.FactoryFinder;
import org.seldenia.mq.store.MessageStore;
import org.seldenia.mq.store.PersistenceAdapater;
import org.seldenia.mq.store.jdbc.adapter.DefaultJDBCAdapter;
import org.seldenia.mq.store.jdbc.adapter.JDBCAdapter;
import org.seldenia.mq.usage.Usage;
import org.seldenia.mq.util.IOExceptionSupport;
import org.seldenia.mq.util.ThreadPoolUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于JDBC实现的持久化方式
 * 
 */
public class JDBCPersistenceAdapter extends DataSourceSupport implements PersistenceAdapater, CmqServiceAware {
    private static final Logger LOG = LoggerFactory.getLogger(JDBCPersistenceAdapter.class);
    public static final int DEFAULT_MESSAGES_TO_AUDIT = 1000;
    /**
     * Looked up by the sanitized JDBC driver name in loadAdapter; a miss leaves the default
     * adapter in use.
     */
    private FactoryFinder jdbcAdapterFinder = new FactoryFinder("META-INF/services/org/seldenia/mq/jdbc/");

    private boolean createSchemaOnStartup = false;// 启动时是否创建表结构
    private JDBCAdapter jdbcAdapter;// 被配置为外界注射，否则将自动根据JDBC链接创建
    private int maxMessagesToAudit = DEFAULT_MESSAGES_TO_AUDIT;// 做消息审计的消息数量
    private boolean enableAudit = false;// 更提高可靠性而使用二次验证消息ID
    private MessageAuditWithNoSync audit;

    /**
     * Holds -1 until onStarted seeds it; because getNextLocalSequenceId increments before
     * returning, an unseeded counter hands out 0 first.
     */
    private AtomicLong nextProducerSequenceId = new AtomicLong(-1);

    private Statements statements;
    private int maxRows = DefaultJDBCAdapter.DEFAULT_MAX_ROWS;
    private boolean useDatabaseLock = true;// 配置为使用数据库锁
    private long lockKeepAlivePeriod = 30 * 1000L;
    private ScheduledThreadPoolExecutor clockDaemon;// 锁维护的定时执行器
    private Future<?> keepAliveTicket;
    private Thread acquireLockThread;
    /**
     * Monitor the acquire thread waits on while it holds the lock; databaseLockKeepAlive notifies
     * it when the lock is lost.
     */
    private Object lockMutex = new Object();
    /**
     * Volatile because stop() writes it on the caller's thread while the acquire thread reads it
     * in its loop.
     */
    private volatile boolean stopped = false;

    /**
     * Released as soon as the acquire thread begins running, so electLeader returns without
     * waiting for the lock itself.
     */
    final CountDownLatch startLatch = new CountDownLatch(1);

    /**
     * Released in the acquire thread's finally block, on every exit path, so stop() can wait for
     * that thread to end.
     */
    final CountDownLatch stopLatch = new CountDownLatch(1);

    private Locker databaseLocker;// 支持用户自定义锁，该锁保持消息容器只被激活一个实列
    private FactoryFinder lockFactoryFinder = new FactoryFinder("META-INF/services/org/seldenia/mq/jdbc/locker/");
    
    private CmqService service;

    public JDBCPersistenceAdapter() {
        super();
    }

    public JDBCPersistenceAdapter(DataSource ds) {
        super(ds);
    }

    @Override
    public void start() throws Exception {
        // 如果表格不存在，是否在启动时创建
        if (isCreateSchemaOnStartup()) {
            // The schema transaction is committed in finally even when creation fails; the
            // SQLException is only logged and startup continues.
            ConnectionContext context = newConnectionContext();
            context.begin();
            try {
                getJdbcAdapter().doCreateSchema(context);
            } catch (SQLException e) {
                LOG.warn("Can not create tables, due to {}", new Object[]{e});
            } finally {
                context.commit();
            }
        }
        onStarted();
    }

    /**
     * The sequence id is read first; it also proves the connection works before the audit scan
     * uses it.
     */
    protected void onStarted() throws IOException {
        // 验证数据库JDBC链接准备完毕
        getMessageProducerSequenceId();
        // 为消息生产序号扫描做验证
        initializeMessageAudit();
    }

    @Override
    public void electLeader() throws IOException {
        // With database locking off, no thread is created and this method returns at once.
        if (isUseDatabaseLock()) {
            // Get the DatabaseLocker here, so that it is loaded and configured
            getDatabaseLocker();
            if (null == databaseLocker) {
                LOG.warn("No DatabaseLocker configured for the JDBCPersistenceAdapter");
            } else {
                // Will create a daemon thread for acquiring this lock and keeping it alive
                acquireLockThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startLatch.countDown();
                        try {
                            while (!stopped) {
                                try {
                                    // 这里的start被阻塞，直到获得锁
                                    databaseLocker.start();
                                    // 既在锁期间，又能让表容器保持活锁的状态
                                    if (0 < lockKeepAlivePeriod) {
                                        // Renewal starts one period after the lock is gained and
                                        // repeats every period, e.g. every 30000 ms by default; a
                                        // period of 0 or less schedules no renewal.
                                        keepAliveTicket = getClockDaemon().scheduleAtFixedRate(new Runnable() {
                                            @Override
                                            public void run() {
                                                databaseLockKeepAlive();
                                            }
                                        }, lockKeepAlivePeriod, lockKeepAlivePeriod, TimeUnit.MILLISECONDS);
                                    }
                                    // stop() may have run while start() was blocked; checking here
                                    // keeps a stopping instance from becoming master.
                                    if (stopped) {
                                        break;
                                    }

                                    if (null != service) {
                                        try {
                                            service.nowMasterService();
                                            LOG.info("Start compensation on {}", new Object[]{getService().getName()});
                                        } catch (Exception e) {
                                            // A failed promotion skips the wait and goes back to
                                            // the loop head to call start() again.
                                            continue;
                                        }
                                    }
                                } catch (Exception e) {
                                    LOG.error("Can't acquiring database lock, due to: " + e, e);
                                    // Any failure to acquire ends the thread for good; the finally
                                    // block still releases stopLatch.
                                    return;
                                }

                                // After promotion the thread parks here until a lost lock is
                                // reported or stop() interrupts it.
                                synchronized (lockMutex) {
                                    try {
                                        // 等待锁丢失的通知后再重新抢占锁
                                        lockMutex.wait();
                                    } catch (InterruptedException e) {
                                        LOG.info("Database lock acquiring wait thread is interrupted");
                                        // An interrupt, as sent by stop(), leaves the loop instead
                                        // of competing for the lock again.
                                        break;
                                    }
                                }
                            }
                        } finally {
                            LOG.info("Exit Database Lock Acquiring Loop...");
                            stopLatch.countDown();
                        }
                    }
                }, "Acquire Database lock thread");
                acquireLockThread.setDaemon(true);
                acquireLockThread.start();

                // 等待着锁线程确实开始了。
                try {
                    // Waits only until the thread has started, not until the lock is held.
                    startLatch.await();
                } catch (InterruptedException e) {
                    LOG.warn("Interrupt {}", new Object[]{acquireLockThread.getName()});
                    throw IOExceptionSupport.create("Could not start compensation on " + (null == service ? null : service.getName())
                            + ", due to " + e, e);
                }
            }
        }
    }

    @Override
    public void stop() throws Exception {
        // Set first, so the acquire loop and a locker still blocked in start() see the shutdown
        // before the thread is interrupted.
        stopped = true;
        // First cancel the time ticket thread
        if (null != keepAliveTicket) {
            keepAliveTicket.cancel(true);
            keepAliveTicket = null;
        }
        // Then shut down the clock daemon
        if (null != clockDaemon) {
            // Waits up to 1000 ms for running keep-alive tasks before the executor is dropped.
            ThreadPoolUtils.shutdownGraceful(clockDaemon, 1000L);
            clockDaemon = null;
        }
        // Stop the locker, then interrupt the lock acquire thread
        Locker locker = getDatabaseLocker();
        if (null != locker) {
            locker.stop();
        }
        if (null != acquireLockThread) {
            acquireLockThread.interrupt();
            try {
                // Blocks until the acquire thread has left its loop; if electLeader never created
                // a thread, this wait is skipped.
                stopLatch.await();
                acquireLockThread = null;
            } catch (InterruptedException e) {
                LOG.warn("Interrupt acquireLock when waiting to die.", e);
            }
        }
    }

    /**
     * 锁维护工作：如果锁丢失，则切换为从服务，取消锁维护，停止锁并唤醒抢锁线程。
     */
    private void databaseLockKeepAlive() {
        // Only a false result from keepAlive counts as a lost lock; an IOException while fetching
        // the locker is logged and the lock is presumed held.
        boolean loseLock = false;
        Locker locker = null;
        try {
            locker = getDatabaseLocker();
            // 一般这里应该一直是成功的 - 假如不是，我们丢了锁，需要重新获取锁。
            if (null != locker && !locker.keepAlive()) {
                loseLock = true;
            }
        } catch (IOException e) {
            LOG.error("Failed to reach to database when trying KeepAlive: " + e, e);
        }
        if (loseLock) {
            if (null != service) {
                service.nowSlaveService();
                LOG.info("Stop compensation on {}, because we lose the database lock.",
                        new Object[]{getService().getName()});
            }

            // Cancels its own schedule, so no renewal runs while the acquire thread competes for
            // the lock again.
            if (null != keepAliveTicket) {
                keepAliveTicket.cancel(true);
                keepAliveTicket = null;
            }

            try {
                // 停止DatabaseLocker
                if (null != locker) {
                    locker.stop();
                }
            } catch (Exception e) {
                LOG.error("Fail to stop DatabaseLocker, uncommited transaction left. {}", new Object[]{e});
            }

            // Wakes the acquire thread parked in electLeader's loop, which then calls the locker's
            // start() again.
            synchronized (lockMutex) {
                lockMutex.notify();
            }
        }
    }

    /**
     * Falls back to DefaultDatabaseLocker when no locker is registered under the locker service
     * path.
     */
    public Locker loadDatabaseLocker() throws IOException {
        Locker locker = createDatabaseLocker();
        if (null == locker) {
            locker = new DefaultDatabaseLocker();
            LOG.debug("Using default JDBC Locker: " + locker);
        }
        return locker;
    }

    private Locker createDatabaseLocker() {
        Locker locker = null;
        try {
            // Any failure, including a missing registration, is caught below and yields null.
            locker = (Locker) lockFactoryFinder.newInstance("locker");
            LOG.info("Find DatabaseLocker: {}", new Object[]{locker.getClass().getName()});
        } catch (Exception e) {
            LOG.warn("DatabaseLocker not found for {}, we'll use default locker. Details: ", new Object[]{"lock", e});
        }
        return locker;
    }

    public Locker getDatabaseLocker() throws IOException {
        // Lazily loaded only when locking is enabled; otherwise the result is null unless a locker
        // was set explicitly.
        if (null == databaseLocker && isUseDatabaseLock()) {
            setDatabaseLocker(loadDatabaseLocker());
        }
        return databaseLocker;
    }

    public void setDatabaseLocker(Locker locker) throws IOException {
        this.databaseLocker = locker;
        // Hands this adapter to the locker so it can read its settings; a null locker fails here.
        this.databaseLocker.configure(this);
    }

    public ScheduledThreadPoolExecutor getClockDaemon() {
        if (null == clockDaemon) {
            // Five core threads, all daemon, so pending keep-alive tasks never keep the JVM alive.
            clockDaemon = new ScheduledThreadPoolExecutor(5, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "CMQ DatabaseLocker checker.");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return clockDaemon;
    }

    /**
     * 返回该存储的目录地址集合
     */
    public Set<String> getDestinations() throws IOException {
        ConnectionContext context = newConnectionContext();
        try {
            // Needs the CmqService to be set, since its client id filters the destinations.
            return getJdbcAdapter().doGetDestinations(context, service.getClientId());
        } catch (SQLException e) {
            LOG.error("JDBC Failure due to " + e, e);
            throw IOExceptionSupport.create("Fail to recover existed destinations", e);
        } finally {
            context.close();
        }
    }

    @Override
    public void removeMessageStore(String destinationName) throws IOException {
        ConnectionContext context = newConnectionContext();
        try {
            getJdbcAdapter().doDeleteSubscription(context, destinationName);
        } catch (SQLException e) {
            LOG.error("JDBC Failure due to " + e, e);
            throw IOExceptionSupport.create("Fail to do remove container: " + destinationName, e);
        } finally {
            context.close();
        }
    }

    /**
     * Runs at most once, and only when auditing is enabled; maxMessagesToAudit sizes the audit and
     * is also passed as the scan bound. Each scanned producer id and sequence is committed into
     * the audit.
     */
    protected void initializeMessageAudit() throws IOException {
        if (enableAudit && null == audit) {
            audit = new MessageAuditWithNoSync(maxMessagesToAudit);
            ConnectionContext context = newConnectionContext();
            try {
                getJdbcAdapter().doMessageProducerSequenceIdScan(context, maxMessagesToAudit, new JDBCMessageScanListener() {
                    @Override
                    public void scanMessage(String producerId, long messageSequence) {
                        audit.commit(producerId, messageSequence);
                    }
                });
            } catch (SQLException e) {
                LOG.error("JDBC Failure due to " + e, e);
                throw IOExceptionSupport.create("Fail to do MessageSequence scan", e);
            } finally {
                context.close();
            }
        }
    }

    /**
     * 消息生产序号ID
     */
    @Override
    public long getMessageProducerSequenceId() throws IOException {
        ConnectionContext context = newConnectionContext();
        long lastProducerSequenceId = 0;
        try {
            lastProducerSequenceId = getJdbcAdapter().doGetLastMsgProducerSequenceId(context, getService().getClientId());
            // Seeds the counter with the last stored id, so getNextLocalSequenceId continues after
            // it: a stored 41 makes the next id 42. If the query fails, the IOException ends the
            // start.
            setNextLocalSequenceId(lastProducerSequenceId);
        } catch (SQLException e) {
            LOG.error("JDBC Failure due to " + e, e);
            throw IOExceptionSupport.create("Fail to find lastMsgProducerSequenceId", e);
        } finally {
            context.close();
        }
        return lastProducerSequenceId;
    }

    @Override
    public ConnectionContext getConnectionContext(TransactionContext transactionContext) throws IOException {
        // Without a transaction each call gets a fresh, unshared context.
        if (null == transactionContext) {
            return newConnectionContext();
        }
        ConnectionContext context = null;
        // The first call stores a new context in the transaction's long-term storage; later calls
        // reuse it, so every operation in one transaction shares one connection context.
        Object longTermStorage = transactionContext.getLongTermStorage();
        if (null == longTermStorage) {
            context = new ConnectionContext(this);
            transactionContext.setLongTermStorage(context);
        } else {
            context = (ConnectionContext) longTermStorage;
        }
        return context;
    }

    public ConnectionContext newConnectionContext() throws IOException {
        return new ConnectionContext(this);
    }

    /**
     * A null context is replaced by a fresh one that the caller never sees, so begin, commit or
     * rollback then act only on that new context.
     */
    private ConnectionContext getTransactionContext(ConnectionContext context) throws IOException {
        if (null == context) {
            return newConnectionContext();
        }
        return context;
    }

    @Override
    public MessageStore createMessageStore(String destination) throws IOException {
        // The audit is null when auditing is disabled or start() has not run yet.
        return new JDBCMessageStore(this, getJdbcAdapter(), destination, audit);
    }

    @Override
    public void beginTransaction(ConnectionContext context) throws IOException {
        ConnectionContext transactionContext = getTransactionContext(context);
        transactionContext.begin();
    }

    @Override
    public void commitTransaction(ConnectionContext context) throws IOException {
        ConnectionContext transactionContext = getTransactionContext(context);
        transactionContext.commit();
    }

    @Override
    public void rollbackTransaction(ConnectionContext context) throws IOException {
        ConnectionContext transactionContext = getTransactionContext(context);
        transactionContext.rollback();
    }

    @Override
    public void setUsage(Usage usage) {
    }

    @Override
    public int size() throws IOException {
        ConnectionContext context = newConnectionContext();
        int size = 0;
        try {
            size = getJdbcAdapter().doGetMessageCount(context, null, null);
        } catch (SQLException e) {
            LOG.error("Fail to calculate message count, due to " + e, e);
            throw IOExceptionSupport.create(e);
        } finally {
            context.close();
        }
        return size;
    }

    public JDBCAdapter getJdbcAdapter() throws IOException {
        if (null == jdbcAdapter) {
            // Created once; later changes to maxRows or statements do not reach an adapter that
            // already exists.
            setJdbcAdapter(createAdapter());
        }
        return jdbcAdapter;
    }

    private JDBCAdapter createAdapter() throws IOException {
        // The field is assigned here and assigned again by setJdbcAdapter when the result is
        // returned to getJdbcAdapter.
        jdbcAdapter = loadAdapter(jdbcAdapterFinder);
        if (null == jdbcAdapter) {
            jdbcAdapter = new DefaultJDBCAdapter();
        }
        return jdbcAdapter;
    }

    protected JDBCAdapter loadAdapter(FactoryFinder adapterFactoryFinder) throws IOException {
        JDBCAdapter adapter = null;
        ConnectionContext context = newConnectionContext();
        try {
            String driverName = context.getConnection().getMetaData().getDriverName();
            // Every character other than letters, digits and '-' becomes '_', then the text is
            // lower-cased, e.g. "My Driver-2.0" gives "my_driver-2_0".
            driverName = driverName.replaceAll("[^a-zA-Z0-9\\-]", "_").toLowerCase();
            try {
                // Any failure to instantiate leaves adapter null, so createAdapter uses
                // DefaultJDBCAdapter.
                adapter = (JDBCAdapter) adapterFactoryFinder.newInstance(driverName);
                LOG.info("Database adapter driver override recognized for : [{}] - adapter: {}",
                        new Object[]{driverName, adapter.getClass()});
            } catch (Exception e) {
                LOG.info("Database adapter driver override not found for : [{}].  Will use default implementation.",
                        new Object[]{driverName});
            }
        } catch (SQLException e) {
            LOG.warn("JDBC error occurred while trying to detect database type for overrides. Will use default implementations: {}",
                    new Object[]{e});
        } finally {
            context.close();
        }
        return adapter;
    }

    public void setJdbcAdapter(JDBCAdapter jdbcAdapter) {
        this.jdbcAdapter = jdbcAdapter;
        // Pushes the shared Statements, created on first use, and the current maxRows into the
        // adapter.
        this.jdbcAdapter.setStatements(getStatments());
        jdbcAdapter.setMaxRows(getMaxRows());
    }

    @Override
    public void setCmqService(CmqService service) {
        this.service = service;
    }

    public CmqService getService() {
        return service;
    }

    @Override
    public String toString() {
        return "{JDBCPersistenceAdapter: " + super.toString() + "}";
    }

    public boolean isCreateSchemaOnStartup() {
        return createSchemaOnStartup;
    }

    public void setCreateSchemaOnStartup(boolean createSchemaOnStartup) {
        this.createSchemaOnStartup = createSchemaOnStartup;
    }

    public long getNextLocalSequenceId() {
        // Increments before returning, so a counter seeded with 41 yields 42, then 43.
        return nextProducerSequenceId.incrementAndGet();
    }

    private void setNextLocalSequenceId(long nextLocalSequenceId) {
        nextProducerSequenceId.set(nextLocalSequenceId);
    }

    public int getMaxMessagesToAudit() {
        return maxMessagesToAudit;
    }

    public void setMaxMessagesToAudit(int maxMessagesToAudit) {
        this.maxMessagesToAudit = maxMessagesToAudit;
    }

    public boolean isEnableAudit() {
        return enableAudit;
    }

    public void setEnableAudit(boolean enableAudit) {
        this.enableAudit = enableAudit;
    }

    public Statements getStatments() {
        if (null == statements) {
            statements = new Statements();
        }
        return statements;
    }

    public void setStatements(Statements statements) {
        this.statements = statements;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public boolean isUseDatabaseLock() {
        return useDatabaseLock;
    }

    public void setUseDatabaseLock(boolean useDatabaseLock) {
        this.useDatabaseLock = useDatabaseLock;
    }

    public long getLockKeepAlivePeriod() {
        return lockKeepAlivePeriod;
    }

    public void setLockKeepAlivePeriod(long lockKeepAlivePeriod) {
        this.lockKeepAlivePeriod = lockKeepAlivePeriod;
    }
}

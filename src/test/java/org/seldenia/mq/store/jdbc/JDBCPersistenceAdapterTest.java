/*
 * Exercises the JDBC persistence adapter against a test data source: master election and failover
 * between two services through database lockers, lease timestamps that follow the database clock,
 * rollback of a pending batch, a failing start without a schema, sequence values beyond int range,
 * and the producer audit that skips already stored messages. Services record their master and
 * slave transitions in volatile fields that the test thread polls through TestSupport.waitFor.
 */
package org.seldenia.mq.store.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.sql.Connection;

import javax.sql.DataSource;

import org.junit.Test;
import org.seldenia.mq.CmqService;
import org.seldenia.mq.TestSupport;
import org.seldenia.mq.protocol.Message;
import org.seldenia.mq.store.MessageStore;
import org.seldenia.mq.store.jdbc.adapter.DefaultJDBCAdapter;

public class JDBCPersistenceAdapterTest {

    private final DataSource dataSource = TestSupport.dataSource();

    /**
     * Each override calls super first so the normal transition still runs, then records it; the
     * fields are volatile because the callbacks may run on a thread other than the test's.
     */
    static class RecordingService extends CmqService {
        volatile boolean master;
        volatile int slaveCalls;

        @Override
        public void nowMasterService() throws IOException {
            super.nowMasterService();
            master = true;
        }

        @Override
        public void nowSlaveService() {
            super.nowSlaveService();
            master = false;
            slaveCalls++;
        }
    }

    private RecordingService service(String name, Locker locker) throws IOException {
        return service(name, locker, new PublisherJDBCPersistenceAdapter(dataSource));
    }

    /**
     * The 100 ms keep-alive and 300 ms acquire interval keep lock changes quick enough for the
     * waits; the name doubles as client id, and the lease test expects it in the lock row.
     */
    private RecordingService service(String name, Locker locker, PublisherJDBCPersistenceAdapter adapter) throws IOException {
        adapter.setCreateSchemaOnStartup(true);
        adapter.setLockKeepAlivePeriod(100);
        locker.setLockAcquireSleepInterval(300);
        adapter.setDatabaseLocker(locker);
        RecordingService s = new RecordingService();
        s.setName(name);
        s.setClientId(name);
        s.setPersistenceAdapter(adapter);
        return s;
    }

    /**
     * The first service becomes master; when it stops, the second takes over.
     */
    private RecordingService failOver(Locker first, Locker second) throws Exception {
        RecordingService a = service("A", first);
        RecordingService b = service("B", second);
        try {
            a.start();
            assertTrue(TestSupport.waitFor(() -> a.master));
            b.start();
            // 600 ms spans two 300 ms acquire attempts, so B has tried to take the lock while A
            // holds it and must still be a slave.
            Thread.sleep(600);
            assertFalse(b.master);
            a.stop();
            assertTrue(TestSupport.waitFor(() -> b.master));
            return b;
        } catch (Exception | AssertionError e) {
            b.stop();
            throw e;
        } finally {
            // Runs after the explicit a.stop() on success too, so stopping twice must be harmless.
            a.stop();
        }
    }

    @Test
    public void databaseLockElectsOneMasterAndFailsOver() throws Exception {
        failOver(new DefaultDatabaseLocker(), new DefaultDatabaseLocker()).stop();
    }

    @Test
    public void leaseElectsOneMasterFailsOverAndLostLeaseMakesSlave() throws Exception {
        RecordingService b = failOver(new LeaseDatabaseLocker(), new LeaseDatabaseLocker());
        try {
            assertEquals("B", TestSupport.query(dataSource, "SELECT SVC_NM FROM CMQ_LOCK"));
            // Handing the row to another name with the largest possible timestamp means B no
            // longer owns the lease, and B must drop to slave exactly once.
            execute("UPDATE CMQ_LOCK SET SVC_NM = 'intruder', TM_SMP = " + Long.MAX_VALUE);
            assertTrue(TestSupport.waitFor(() -> !b.master && 1 == b.slaveCalls));
        } finally {
            b.stop();
        }
    }

    @Test
    public void leaseFollowsDatabaseClockBeyondTolerance() throws Exception {
        LeaseDatabaseLocker locker = new LeaseDatabaseLocker();
        // The database clock below runs one hour (3,600,000 ms) ahead, far beyond the 1,000 ms
        // tolerance, so the lease must be based on database time; hence a lease more than
        // 1,800,000 ms past local time.
        locker.setMaxAllowableDiffFromDBTime(1000);
        PublisherJDBCPersistenceAdapter adapter = new PublisherJDBCPersistenceAdapter(dataSource);
        adapter.setStatements(new Statements() {
            @Override
            public String getCurrentTimestampStatement() {
                return "SELECT DATEADD(HOUR, 1, CURRENT_TIMESTAMP) FROM " + LOCK_TABLE;
            }
        });
        RecordingService s = service("A", locker, adapter);
        try {
            s.start();
            assertTrue(TestSupport.waitFor(() -> s.master));
            long lease = Long.parseLong(TestSupport.query(dataSource, "SELECT TM_SMP FROM CMQ_LOCK"));
            assertTrue(lease > System.currentTimeMillis() + 1800000);
        } finally {
            s.stop();
        }
    }

    @Test
    public void rollbackDropsPendingBatchAndStartFailsWithoutSchema() throws Exception {
        JDBCPersistenceAdapter adapter = adapter(false);
        DefaultJDBCAdapter batching = new DefaultJDBCAdapter();
        // The status update is only queued in the batch, so rollback must discard it; passing
        // needs rollback and stop to finish without throwing.
        batching.setUseBatch(true);
        adapter.setJdbcAdapter(batching);
        ConnectionContext context = adapter.newConnectionContext();
        context.begin();
        batching.doSetMessageStatus(context, "none", (byte) 3);
        context.rollback();
        adapter.stop();

        // This adapter is never told to create the schema, so start must fail with IOException;
        // stop still runs on the half-started adapter.
        JDBCPersistenceAdapter schemaless = new PublisherJDBCPersistenceAdapter(TestSupport.dataSource());
        schemaless.setCmqService(new CmqService());
        try {
            schemaless.start();
            fail();
        } catch (IOException expected) {
        } finally {
            schemaless.stop();
        }
    }

    @Test
    public void sequencesBeyondIntRangeAreReadWhole() throws Exception {
        JDBCPersistenceAdapter first = adapter(false);
        Connection conn = dataSource.getConnection();
        first.createMessageStore("ex://k").addMessage(conn, message("big", 0));
        conn.close();
        first.stop();
        // 8589934593 is 2^33 + 1, beyond the int maximum of 2147483647; read through an int its
        // low 32 bits would give 1, so the second adapter must read it as a long.
        execute("UPDATE CMQ_MSGS SET MSGID_SEQ = 8589934593");

        JDBCPersistenceAdapter second = adapter(false);
        try {
            assertEquals(8589934593L, second.getMessageProducerSequenceId());
            assertEquals(8589934593L, ((JDBCMessageStore) second.createMessageStore("ex://k")).getLocalStoreSequenceIdForMessageId("big"));
        } finally {
            second.stop();
        }
    }

    @Test
    public void auditSkipsMessageWhoseProducerSequenceIsStored() throws Exception {
        JDBCPersistenceAdapter first = adapter(false);
        // The first adapter stores producer sequence 0 without auditing; the audited adapter,
        // started afterwards, must skip "again" with that same sequence and store "new" with
        // sequence 1.
        Message stored = message("stored", 0);
        Connection conn = dataSource.getConnection();
        first.createMessageStore("ex://k").addMessage(conn, stored);
        first.stop();

        MessageStore store = adapter(true).createMessageStore("ex://k");
        store.addMessage(conn, message("again", stored.getProducerSequence()));
        store.addMessage(conn, message("new", stored.getProducerSequence() + 1));
        conn.close();
        // Descending ID order puts "stored" before "new" because 's' sorts after 'n'; "again" must
        // be absent.
        assertEquals("stored,new", TestSupport.query(dataSource, "SELECT LISTAGG(ID, ',') WITHIN GROUP (ORDER BY ID DESC) FROM CMQ_MSGS"));
    }

    /**
     * Starts an adapter with schema creation under a service whose client id is "audited"; the
     * caller is responsible for stopping it.
     */
    private JDBCPersistenceAdapter adapter(boolean audit) throws Exception {
        CmqService service = new CmqService();
        service.setClientId("audited");
        JDBCPersistenceAdapter adapter = new PublisherJDBCPersistenceAdapter(dataSource);
        adapter.setCreateSchemaOnStartup(true);
        adapter.setEnableAudit(audit);
        adapter.setCmqService(service);
        adapter.start();
        return adapter;
    }

    /**
     * The id also serves as body, and every message shares one producer id, so the audit compares
     * only sequence numbers.
     */
    private static Message message(String id, long sequence) {
        Message m = new Message();
        m.setMessageId(id);
        m.setBody(id);
        m.setExchangeName("ex");
        m.setRoutingKey("k");
        m.setProducerId("ID-producer-1");
        m.setProducerSequence(sequence);
        return m;
    }

    /**
     * Runs one raw SQL statement on its own connection, closed in finally.
     */
    private void execute(String sql) throws Exception {
        Connection conn = dataSource.getConnection();
        try {
            conn.createStatement().execute(sql);
        } finally {
            conn.close();
        }
    }
}

/*
 * Implements the locker as a lease stored in the database. doStart repeatedly runs the
 * obtain-lease update, binding this service's name, an expiry of now plus
 * lockAcquireSleepInterval, and the current time. "Now" is local time corrected by an offset to
 * the database clock. A try succeeds only when exactly one row changes and an immediate keepAlive
 * renewal also succeeds; otherwise the current holder is logged and the loop sleeps one interval.
 * keepAlive pushes the expiry forward for this name, and doStop clears owner and expiry.
 */
package org.seldenia.mq.store.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.seldenia.mq.util.JdbcResourceManager;
import org.seldenia.mq.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于租约的数据库锁，通过定时续约控制数据库锁定
 * 
 */
public class LeaseDatabaseLocker extends AbstractDatabaseLocker {
    private static final Logger LOG = LoggerFactory.getLogger(LeaseDatabaseLocker.class);
    /**
     * Volatile because doStop runs on another thread and must end doStart's acquire loop.
     */
    private volatile boolean stop;// 暂停标记
    /**
     * Long.MAX_VALUE marks an offset not yet determined; initDiffTime replaces it on first use.
     */
    private long diffTime = Long.MAX_VALUE;// 代理服务器与数据库服务器之间的时间差
    /**
     * 0 or less skips the database time query and fixes the offset at 0.
     */
    private int maxAllowableDiffFromDBTime = 0;// 允许与数据库时间的最大差值（毫秒）
    private String leaseServiceName;// 服务实列

    public LeaseDatabaseLocker() {
    }

    @Override
    public void doStart() throws Exception {
        stop = false;
        // Both values are in milliseconds, e.g. an interval of 10000 with the default keep-alive
        // of 30000 lets the lease lapse for 20000 ms between renewals.
        if (lockAcquireSleepInterval < adapter.getLockKeepAlivePeriod()) {
            LOG.warn("Locker keep alive period: " + adapter.getLockKeepAlivePeriod() + ", which renews the lease, "
                    + "is less than lockAcquireSleepInterval: " + lockAcquireSleepInterval
                    + ", the lease duration. These values will allow the lease to expire.");
        }
        LOG.info("{} attempting to acquire exclusive lease to become the master", new Object[]{getLeaseServiceName()});
        String sql = statements.getObtainLeaseStatement();
        LOG.debug("Execute locking query sql: {}", new Object[]{sql});
        // 循环抢占租约，直到成功或被停止
        while (!stop) {
            Connection connection = null;
            PreparedStatement pstmt = null;
            try {
                connection = getConnection();
                initDiffTime(connection);
                pstmt = connection.prepareStatement(sql);
                setQueryTimeout(pstmt);
                // 这里的数据库服务器时间
                long now = System.currentTimeMillis() + diffTime;
                pstmt.setString(1, getLeaseServiceName());
                // With now 1000 and an interval of 5000, the lease is written with expiry 6000.
                pstmt.setLong(2, now + lockAcquireSleepInterval);
                pstmt.setLong(3, now);
                int result = pstmt.executeUpdate();
                // Winning the update is not enough: keepAlive must also renew through the
                // update-lease statement before the loop ends.
                if (1 == result) {
                    if (keepAlive()) {
                        break;
                    }
                }
                // Reached after any failed attempt, including an update of 0 rows or a failed
                // renewal.
                reportLeaseOwnerShipAndDuration(connection);
            } catch (Exception e) {
                LOG.error(getLeaseServiceName() + " lease acquire failure: " + e, e);
            } finally {
                JdbcResourceManager.close(pstmt);
                JdbcResourceManager.close(connection);
            }
            // 等待下一次抢占锁
            TimeUnit.MILLISECONDS.sleep(lockAcquireSleepInterval);
            LOG.info("{} failed to acquire lease.  Sleeping for {} milli(s) before trying again...",
                    new Object[]{getLeaseServiceName(), Long.valueOf(lockAcquireSleepInterval)});
        }

        // Throws instead of returning, so a stop during acquisition never looks like a gained
        // lock.
        if (stop) {
            throw new RuntimeException(this.getLeaseServiceName() + " failing lease acquire due to stop");
        }

        LOG.info("{}, becoming master with lease expiry {} on dataSource: {}",
                new Object[]{getLeaseServiceName(), Long.valueOf(lockAcquireSleepInterval), dataSource});
    }

    /**
     * Determines the diff time between db time and now once.
     * 
     * @throws SQLException
     */
    private void initDiffTime(Connection connection) throws SQLException {
        // Computed once per locker; a result of 0 is also kept and never recomputed.
        if (Long.MAX_VALUE == diffTime) {
            if (0 < maxAllowableDiffFromDBTime) {
                diffTime = determineTimeDiff(connection);
            } else {
                diffTime = 0;
            }
        }
    }

    private long determineTimeDiff(Connection connection) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            String sql = statements.getCurrentTimestampStatement();
            long dbTime = 0;
            long rc = 0;
            long now = System.currentTimeMillis();
            // DB查询
            pstmt = connection.prepareStatement(sql);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                // If no row is returned, dbTime stays 0 and the offset becomes minus the local
                // time.
                dbTime = rs.getTimestamp(1).getTime();
            }
            // Within tolerance the offset is 0. Beyond it, the offset is database time minus local
            // time: a tolerance of 1000 and a database clock 5000 ms ahead gives 5000.
            long diff = dbTime - now;
            if (Math.abs(diff) > maxAllowableDiffFromDBTime) {
                rc = diff;
            }
            return rc;
        } finally {
            JdbcResourceManager.close(rs);
            JdbcResourceManager.close(pstmt);
        }
    }

    private void reportLeaseOwnerShipAndDuration(Connection connection) throws SQLException {
        String sql = statements.getLeaseOwnerStatement();
        PreparedStatement pstmt = connection.prepareStatement(sql);
        ResultSet rs = null;
        try {
            rs = pstmt.executeQuery();
            // Logs every lease row with its holder's name and its expiry as a date.
            while (rs.next()) {
                LOG.info("{} report: Lease held by {} till {}",
                        new Object[]{getLeaseServiceName(), rs.getString("SVC_NM"), new Date(rs.getLong("TM_SMP"))});
            }
        } finally {
            JdbcResourceManager.close(rs);
            JdbcResourceManager.close(pstmt);
        }
    }

    private String getLeaseServiceName() {
        // Resolved once and cached; an empty service name falls back to the client id.
        if (null == leaseServiceName) {
            leaseServiceName = adapter.getService().getName();
            if (!StringUtils.hasLength(leaseServiceName)) {
                leaseServiceName = adapter.getService().getClientId();
            }
        }
        return leaseServiceName;
    }

    public boolean keepAlive() {
        boolean rc = false;
        Connection connection = null;
        PreparedStatement pstmt = null;
        try {
            connection = getConnection();
            initDiffTime(connection);
            String sql = statements.getUpdateLeaseStatement();
            pstmt = connection.prepareStatement(sql);
            setQueryTimeout(pstmt);
            long now = System.currentTimeMillis() + diffTime;
            pstmt.setLong(1, now + lockAcquireSleepInterval);
            pstmt.setString(2, getLeaseServiceName());
            // Renewal counts as held only when exactly one row with this service name was updated.
            rc = 1 == pstmt.executeUpdate();
            if (!rc) {
                reportLeaseOwnerShipAndDuration(connection);
            }
        } catch (SQLException e) {
            LOG.warn(getLeaseServiceName() + ": fail to update lease lock, due to: " + e, e);
            // A database error counts as a lost renewal; JDBCPersistenceAdapter then treats the
            // lock as lost.
            return rc;
        } finally {
            JdbcResourceManager.close(pstmt);
            JdbcResourceManager.close(connection);
        }
        return rc;
    }

    @Override
    public void doStop() throws Exception {
        stop = true;
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            String sql = statements.getReleaseLeaseStatement();
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            // Releases by setting the owner to null and the expiry to 0 for this service name; a
            // failure is only logged.
            pstmt.setString(1, null);
            pstmt.setLong(2, 0L);
            pstmt.setString(3, getLeaseServiceName());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            LOG.error(getLeaseServiceName() + " failed to release lease: " + e, e);
            return;
        } finally {
            JdbcResourceManager.close(pstmt);
            JdbcResourceManager.close(conn);
        }
    }

    @Override
    public String toString() {
        StringBuffer rc = new StringBuffer();
        rc.append("{");
        rc.append("LockOwner: ");
        rc.append(getLeaseServiceName());
        rc.append(", ");
        rc.append("Duration/Renew: ");
        rc.append(lockAcquireSleepInterval);
        rc.append(", ");
        rc.append("DiffTime: ");
        rc.append(diffTime);
        rc.append("}");
        return rc.toString();
    }

    public void setMaxAllowableDiffFromDBTime(int maxAllowableDiffFromDBTime) {
        this.maxAllowableDiffFromDBTime = maxAllowableDiffFromDBTime;
    }
}

/*
 * Starts the producer-side JDBC store. When schema creation on startup is enabled, it opens a
 * connection context, asks the JDBC adapter to create only the producer tables, and commits in a
 * finally block. A table creation failure is logged instead of thrown, so startup still reaches
 * onStarted.
 */
package org.seldenia.mq.store.jdbc;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生产者的持久化适配器
 */
public class PublisherJDBCPersistenceAdapter extends JDBCPersistenceAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(PublisherJDBCPersistenceAdapter.class);

    public PublisherJDBCPersistenceAdapter() {
        super();
    }

    public PublisherJDBCPersistenceAdapter(DataSource ds) {
        super(ds);
    }

    @Override
    public void start() throws Exception {
        if (isCreateSchemaOnStartup()) {
            ConnectionContext context = newConnectionContext();
            context.begin();
            try {
                getJdbcAdapter().doCreatePublisherSchema(context);
            } catch (SQLException e) {
                LOG.warn("Can not create tables, due to {}", new Object[]{e});
            } finally {
                context.commit();
            }
        }
        onStarted();
    }
}

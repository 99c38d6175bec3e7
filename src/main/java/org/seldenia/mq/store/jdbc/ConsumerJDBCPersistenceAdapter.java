/*
 * Persistence adapter whose start() does only one thing: when schema creation on startup is
 * enabled, it creates the consumer schema inside one ConnectionContext transaction.
 */
package org.seldenia.mq.store.jdbc;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerJDBCPersistenceAdapter extends JDBCPersistenceAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(ConsumerJDBCPersistenceAdapter.class);

    public ConsumerJDBCPersistenceAdapter() {
        super();
    }

    public ConsumerJDBCPersistenceAdapter(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    public void start() throws Exception {
        if (isCreateSchemaOnStartup()){
            ConnectionContext context = newConnectionContext();
            context.begin();
            try{
                getJdbcAdapter().doCreateConsumerSchema(context);
            } catch (SQLException e) {
                // A schema-creation SQLException is only logged, so startup goes on.
                LOG.warn("Can not create tables, due to {}",e);
            } finally {
                // Commit runs in finally, so the connection is released even when schema creation
                // fails.
                context.commit();
            }
        }
    }
}

/*
 * Checks that the factory finder maps the Oracle driver key to the Oracle adapter, and that a
 * persistence adapter using it builds the message table in an H2 database running in Oracle mode.
 */
package org.seldenia.mq.store.jdbc.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;
import org.seldenia.mq.CmqService;
import org.seldenia.mq.factory.FactoryFinder;
import org.seldenia.mq.store.jdbc.PublisherJDBCPersistenceAdapter;

public class OracleJDBCAdapterTest {

    @Test
    public void oracleAdapterIsFoundByDriverNameAndBuildsSchema() throws Exception {
        Object adapter = new FactoryFinder("META-INF/services/org/seldenia/mq/jdbc/").newInstance("oracle_jdbc_driver");
        assertTrue(adapter instanceof OracleJDBCAdapter);

        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after connections close, so the
        // tables created by start are still there for the metadata check.
        ds.setURL("jdbc:h2:mem:oracle;MODE=Oracle;DB_CLOSE_DELAY=-1");
        CmqService service = new CmqService();
        service.setClientId("oracle-client");
        PublisherJDBCPersistenceAdapter persistence = new PublisherJDBCPersistenceAdapter(ds);
        persistence.setCreateSchemaOnStartup(true);
        persistence.setCmqService(service);
        persistence.setJdbcAdapter((OracleJDBCAdapter) adapter);
        persistence.start();

        Connection conn = ds.getConnection();
        try {
            ResultSet rs = conn.getMetaData().getColumns(null, null, "CMQ_MSGS", "MSG_STATUS");
            assertTrue(rs.next());
            // NUMERIC for MSG_STATUS shows the table was built with the Oracle adapter's column
            // types.
            assertEquals("NUMERIC", rs.getString("TYPE_NAME"));
        } finally {
            conn.close();
            persistence.stop();
        }
    }
}

package org.seldenia.mq.store.jdbc;

import java.io.File;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Holds the DataSource of a persistence adapter. Without one, an embedded H2 database in the local
 * data directory is used.
 */
public class DataSourceSupport {

    public static final String DEFAULT_DATA_DIRECTORY = "data";

    private DataSource dataSource;

    public DataSourceSupport() {
    }

    public DataSourceSupport(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public synchronized DataSource getDataSource() {
        if (null == dataSource) {
            JdbcDataSource ds = new JdbcDataSource();
            ds.setURL("jdbc:h2:" + new File(DEFAULT_DATA_DIRECTORY, "cmq").getAbsolutePath());
            dataSource = ds;
        }
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String toString() {
        return "DataSource: " + dataSource;
    }
}

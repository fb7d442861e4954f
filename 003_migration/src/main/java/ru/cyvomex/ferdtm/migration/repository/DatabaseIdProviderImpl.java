/*
 * Maps the database product name reported by a data source's JDBC metadata to a short id, which
 * MyBatis uses to choose vendor-specific mapped statements. An unknown product or a failed
 * connection is logged and yields null.
 */
package ru.cyvomex.ferdtm.migration.repository;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.ibatis.mapping.DatabaseIdProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseIdProviderImpl implements DatabaseIdProvider {

    private static final Logger log = LoggerFactory.getLogger(DatabaseIdProviderImpl.class);

    public static final String POSTGRES_DATABASE_ID = "postgres";
    public static final String MSSQL_DATABASE_ID = "mssql";
    public static final String DTM_DATABASE_ID = "dtm";

    @Override
    public String getDatabaseId(DataSource dataSource) {
        // The connection is opened only to read its metadata, and try-with-resources closes it
        // before any value is returned.
        try (Connection cn = dataSource.getConnection()) {
            String databaseProductName = cn.getMetaData().getDatabaseProductName();
            // Matching is exact and case-sensitive, so "PostgreSQL" maps to "postgres" but
            // "postgresql" falls to the default branch.
            switch (databaseProductName) {
                case "PostgreSQL":
                    return POSTGRES_DATABASE_ID;
                case "Microsoft SQL Server":
                    return MSSQL_DATABASE_ID;
                case "DTM":
                    return DTM_DATABASE_ID;
                default:
                    log.error("Unknown data source: {}", databaseProductName);
            }
        } catch (SQLException e) {
            log.error("Cannot recognize database: ", e);
        }
        // Reached after the default branch or after a SQLException.
        return null;
    }
}

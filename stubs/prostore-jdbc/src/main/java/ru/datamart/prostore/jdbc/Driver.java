/*
 * Stand-in for the Prostore JDBC driver, which no registry here serves. It accepts
 * jdbc:prostore://host:port/database and hands every statement on to PostgreSQL at that host, port
 * and database, with the same user and password. Its connections report the product name "DTM".
 */
package ru.datamart.prostore.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import ru.datamart.prostore.jdbc.exception.DtmSqlException;

public class Driver implements java.sql.Driver {

    private static final String URL_PREFIX = "jdbc:prostore://";
    private static final String TARGET_URL_PREFIX = "jdbc:postgresql://";
    private static final String PRODUCT_NAME = "DTM";

    /**
     * Methods whose first String argument is SQL.
     */
    private static final Set<String> SQL_METHODS = Set.of("prepareStatement", "prepareCall", "nativeSQL",
            "execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch");

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @Override
    public Connection connect(final String url, final Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        try {
            return wrap(Connection.class, DriverManager.getConnection(TARGET_URL_PREFIX + url.substring(URL_PREFIX.length()), info));
        } catch (SQLException ex) {
            throw new DtmSqlException(ex.getMessage());
        }
    }

    @Override
    public boolean acceptsURL(final String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    /**
     * Prostore's logical database is a schema in PostgreSQL; its storage clauses are dropped.
     */
    static String translate(final String sql) {
        return sql.replaceAll("(?i)\\bCREATE\\s+DATABASE\\b", "CREATE SCHEMA")
                .replaceAll("(?i)\\bDISTRIBUTED\\s+BY\\s*\\([^)]*\\)", "")
                .replaceAll("(?i)\\bDATASOURCE_TYPE\\s*\\([^)]*\\)", "")
                .replaceAll("(?i)\\bLOGICAL_ONLY\\b", "");
    }

    /**
     * Every java.sql interface handed out is wrapped the same way, so that SQL is translated and
     * every SQLException becomes a DtmSqlException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T wrap(final Class<T> type, final T target) {
        return type.cast(Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "getDatabaseProductName":
                    return PRODUCT_NAME;
                default:
                    break;
            }
            if (args != null && args.length > 0 && args[0] instanceof String sql && SQL_METHODS.contains(method.getName())) {
                args[0] = translate(sql);
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException ex) {
                Throwable cause = ex.getCause();
                throw cause instanceof SQLException ? new DtmSqlException(cause.getMessage()) : cause;
            }
            Class<?> returnType = method.getReturnType();
            if (result != null && returnType.isInterface() && "java.sql".equals(returnType.getPackageName())) {
                return wrap((Class<Object>) returnType, result);
            }
            return result;
        }));
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}

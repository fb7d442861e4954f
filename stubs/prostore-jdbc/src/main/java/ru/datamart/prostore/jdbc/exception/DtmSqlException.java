/*
 * Stand-in for the Prostore JDBC driver's exception: every SQLException of the stand-in driver
 * comes out as this one, with its message and no SQL state.
 */
package ru.datamart.prostore.jdbc.exception;

import java.sql.SQLException;

public class DtmSqlException extends SQLException {

    public DtmSqlException(final String message) {
        super(message);
    }
}

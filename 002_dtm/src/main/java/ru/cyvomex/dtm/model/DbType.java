/*
 * Lists the target databases and maps the name part of a script file name to one of them, ignoring
 * case, so 'PG' gives POSTGRESQL; an unknown name throws IllegalArgumentException.
 */
package ru.cyvomex.dtm.model;

import java.util.Locale;

public enum DbType {

    PROSTORE("prostore"),
    POSTGRESQL("pg");

    private final String filePrefix;

    DbType(final String filePrefix) {
        this.filePrefix = filePrefix;
    }

    public static DbType getTypeByName(final String dbName) {
        for (DbType type : values()) {
            if (dbName.toLowerCase(Locale.ROOT).equals(type.getFilePrefix().toLowerCase(Locale.ROOT))) {
                return type;
            }
        }
        throw new IllegalArgumentException(dbName + " not supported database name.");
    }

    public String getFilePrefix() {
        return filePrefix;
    }
}

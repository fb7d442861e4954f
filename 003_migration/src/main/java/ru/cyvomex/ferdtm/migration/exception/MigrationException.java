/*
 * Unchecked, so it needs no throws clause; the second constructor keeps the underlying cause.
 */
package ru.cyvomex.ferdtm.migration.exception;

/**
 * Ошибка миграции
 */
public class MigrationException extends RuntimeException {

    public MigrationException(String message) {
        super(message);
    }

    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package ru.cyvomex.ferdtm.migration.exception;

/**
 * Ошибка конфигурации
 */
public class ConfigurationException extends RuntimeException {
    public ConfigurationException(String message) {
        super(message);
    }
}

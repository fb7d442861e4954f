package ru.cyvomex.ferdtm.migration.model;

/**
 * Режимы работы мигратора
 */
public enum ModeType {
    /**
     * Неопределено
     */
    UNSPECIFIED,

    /**
     * Для общей миграции данных из ЭЦП в Витрину
     */
    MIGRATE_FROM_ECP_TO_DATAMART,

    /**
     * Для отдельной миграции данных из ЭЦП, чтобы была поздняя заливка в Витрину
     */
    MIGRATE_FOR_NEW_LOADERS
}

package ru.cyvomex.ferdtm.migration.config;

import java.time.Duration;
import java.util.List;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.lang.Nullable;

import ru.cyvomex.ferdtm.migration.model.ModeType;

@Data
@ConfigurationProperties("app")
public final class ApplicationConfiguration {
    /**
     * Null when no history duration is configured.
     */
    @Nullable
    private Duration historyDuration;

    /**
     * Список таблиц/сущностей для миграции.
     */
    private List<String> migrate;

    /**
     * Префикс системных сущностей истории репликации.
     */
    private String replicationHistoryPrefix;

    /**
     * Кол-во записей читаемых из ЕЦП БД.
     */
    private Long readBatchSize;

    /**
     * Схема БД хранения таблицы единой истории из ЕЦП.
     */
    private String historySchemaName;

    /**
     * Имя таблицы единой истории ЕЦП.
     */
    private String historyTableName;

    /**
     * Режим работы задачи.
     */
    private ModeType mode;

    /**
     * Takes the raw property text. Blank or missing gives null; otherwise it is ISO-8601, so "P1D"
     * is one day and "PT12H" twelve hours. Malformed text throws and fails binding at startup.
     */
    public void setHistoryDuration(@Nullable final String historyDuration) {
        this.historyDuration = StringUtils.isBlank(historyDuration)
                ? null
                : Duration.parse(historyDuration);
    }
}

package ru.cyvomex.ferdtm.migration.config;

import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;

/**
 * Конфигурация соответствия сущностей ЕЦП в таблицы, которые они представляют.
 */
@ConfigurationProperties("app.entities")
public record EntityMappingConfiguration(
        // Название таблицы - оригинальный список сущностей
        // Empty, not null, when no mapping is configured
        @DefaultValue Map<String, List<String>> mapping
) {
}

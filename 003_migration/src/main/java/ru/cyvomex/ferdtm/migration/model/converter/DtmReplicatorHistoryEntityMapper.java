package ru.cyvomex.ferdtm.migration.model.converter;

import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;

import ru.cyvomex.ferdtm.migration.model.DtmReplicatorHistoryEntity;
import ru.cyvomex.ferdtm.migration.model.EcpReplicatorHistoryEntity;

/**
 * Маппер для репликатора истории загрузок
 */
@Mapper(componentModel = "spring")
public interface DtmReplicatorHistoryEntityMapper {

    /**
     * Маппинг ЭЦП модели в модель Витрины
     *
     * @param source ЭЦП модель
     * @return модель Витрины
     */
    @Mapping(target = "id", ignore = true)
    DtmReplicatorHistoryEntity from(EcpReplicatorHistoryEntity source);

    /**
     * Инициализация поля ключа для Витрины
     *
     * @param dtmModel дто Витрины
     */
    @AfterMapping
    default void generateId(@MappingTarget DtmReplicatorHistoryEntity dtmModel) {
        // Runs after all fields are mapped. The id is never copied from the source because the
        // mapping ignores it, so generateId supplies it.
        dtmModel.generateId();
    }
}

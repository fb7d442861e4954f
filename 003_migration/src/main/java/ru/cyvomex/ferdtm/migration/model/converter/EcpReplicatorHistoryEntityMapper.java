package ru.cyvomex.ferdtm.migration.model.converter;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

import ru.cyvomex.ferdtm.migration.model.DtmReplicatorHistoryEntity;
import ru.cyvomex.ferdtm.migration.model.EcpReplicatorHistoryEntity;

/**
 * Маппер для репликатора истории загрузок
 */
@Mapper(componentModel = "spring")
public interface EcpReplicatorHistoryEntityMapper {

    /**
     * Маппинг Витрины модели в модель ЭЦП
     *
     * @param source Витрины модель
     * @return модель ЭЦП
     */
    @Mapping(target = "id", ignore = true)
    EcpReplicatorHistoryEntity from(DtmReplicatorHistoryEntity source);
}

/*
 * Copies a target-side history entry back into a new source entity. Each field except id is copied
 * one to one. The result's id stays null because nothing in this class assigns one.
 */
package ru.cyvomex.ferdtm.migration.model.converter;

import org.springframework.stereotype.Component;

import ru.cyvomex.ferdtm.migration.model.DtmReplicatorHistoryEntity;
import ru.cyvomex.ferdtm.migration.model.EcpReplicatorHistoryEntity;

/**
 * Маппер для репликатора истории загрузок
 */
@Component
public class EcpReplicatorHistoryEntityMapperImpl implements EcpReplicatorHistoryEntityMapper {

    @Override
    public EcpReplicatorHistoryEntity from(DtmReplicatorHistoryEntity source) {
        // A null source returns null at once, so no object is created.
        if (source == null) {
            return null;
        } else {

            // A new object starts with id set to null, which is the default for a Long field, and
            // nothing below changes it.
            EcpReplicatorHistoryEntity ecpReplicatorHistoryEntity = new EcpReplicatorHistoryEntity();

            ecpReplicatorHistoryEntity.setName(source.getName());
            ecpReplicatorHistoryEntity.setBeginDate(source.getBeginDate());
            ecpReplicatorHistoryEntity.setEndDate(source.getEndDate());
            ecpReplicatorHistoryEntity.setBatchLoadingStartDate(source.getBatchLoadingStartDate());
            ecpReplicatorHistoryEntity.setBatchLoadingEndDate(source.getBatchLoadingEndDate());
            ecpReplicatorHistoryEntity.setInsertDate(source.getInsertDate());
            ecpReplicatorHistoryEntity.setBeginId(source.getBeginId());
            ecpReplicatorHistoryEntity.setEndId(source.getEndId());
            // Copies the boolean flag through isFinished() and setFinished(), the Lombok names for
            // it.
            ecpReplicatorHistoryEntity.setFinished(source.isFinished());
            ecpReplicatorHistoryEntity.setLoadingStartDate(source.getLoadingStartDate());

            // Unlike the opposite mapper, this one calls no key-generation step before returning.
            return ecpReplicatorHistoryEntity;
        }
    }
}

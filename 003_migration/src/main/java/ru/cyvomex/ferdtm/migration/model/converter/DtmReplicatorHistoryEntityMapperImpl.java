/*
 * Copies a source history entry into a new target entity and gives that copy a fresh key. Every
 * field except id is copied one to one. The interface's after-mapping hook then assigns the key,
 * so the source id never crosses over.
 */
package ru.cyvomex.ferdtm.migration.model.converter;

import org.springframework.stereotype.Component;

import ru.cyvomex.ferdtm.migration.model.DtmReplicatorHistoryEntity;
import ru.cyvomex.ferdtm.migration.model.EcpReplicatorHistoryEntity;

@Component
public class DtmReplicatorHistoryEntityMapperImpl implements DtmReplicatorHistoryEntityMapper {

    @Override
    public DtmReplicatorHistoryEntity from(EcpReplicatorHistoryEntity source) {
        // A null source returns null at once, so no target is built and no key is generated.
        if (source == null) {
            return null;
        } else {
            DtmReplicatorHistoryEntity dtmReplicatorHistoryEntity = new DtmReplicatorHistoryEntity();
            dtmReplicatorHistoryEntity.setName(source.getName());
            dtmReplicatorHistoryEntity.setBeginDate(source.getBeginDate());
            dtmReplicatorHistoryEntity.setEndDate(source.getEndDate());
            dtmReplicatorHistoryEntity.setBatchLoadingStartDate(source.getBatchLoadingStartDate());
            dtmReplicatorHistoryEntity.setBatchLoadingEndDate(source.getBatchLoadingEndDate());
            dtmReplicatorHistoryEntity.setInsertDate(source.getInsertDate());
            dtmReplicatorHistoryEntity.setBeginId(source.getBeginId());
            dtmReplicatorHistoryEntity.setEndId(source.getEndId());
            // Uses the Lombok boolean accessor pair isFinished() and setFinished() rather than a
            // getter.
            dtmReplicatorHistoryEntity.setFinished(source.isFinished());
            dtmReplicatorHistoryEntity.setLoadingStartDate(source.getLoadingStartDate());

            // Runs last, matching the interface's @AfterMapping hook, so the key is set on an
            // otherwise complete object.
            this.generateId(dtmReplicatorHistoryEntity);
            return dtmReplicatorHistoryEntity;
        }
    }
}

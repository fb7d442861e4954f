/*
 * Mapper for the source history. The service pages through getHistories with a prefix, an insert
 * date and an id taken from the last record read, capping each page at batchSize.
 */
package ru.cyvomex.ferdtm.migration.repository;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.lang.Nullable;

import ru.cyvomex.ferdtm.migration.model.EcpReplicatorHistoryEntity;

public interface EcpReplicatorHistoryRepository {

    List<EcpReplicatorHistoryEntity> getHistories(
            @Param("prefix") String prefix,
            @Param("afterInsertDate") LocalDateTime afterInsertDate,
            @Nullable @Param("afterId") Long afterId,
            @Param("batchSize") long batchSize
    );

    EcpReplicatorHistoryEntity findSimilarHistory(
            @Param("history") EcpReplicatorHistoryEntity history
    );
}

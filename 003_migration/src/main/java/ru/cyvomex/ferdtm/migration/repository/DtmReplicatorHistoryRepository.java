/*
 * MyBatis mapper for a history table whose schema and table names are passed on every call, so one
 * mapper serves whichever table the configuration names. insertHistories takes a whole list per
 * call, getLastRecord also narrows by name, and getLastMigratedRecord takes no further argument.
 */
package ru.cyvomex.ferdtm.migration.repository;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import ru.cyvomex.ferdtm.migration.model.DtmReplicatorHistoryEntity;

public interface DtmReplicatorHistoryRepository {

    void insertHistories(
            @Param("historySchemeName") String historySchemeName,
            @Param("historyTableName") String historyTableName,
            @Param("historyRecords") List<DtmReplicatorHistoryEntity> historyRecords
    );

    DtmReplicatorHistoryEntity getLastRecord(
            @Param("historySchemeName") String historySchemeName,
            @Param("historyTableName") String historyTableName,
            @Param("name") String name
   );

    DtmReplicatorHistoryEntity getLastMigratedRecord(
            @Param("historySchemeName") String historySchemeName,
            @Param("historyTableName") String historyTableName
    );

}
